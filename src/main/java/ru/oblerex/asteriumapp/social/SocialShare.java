/*
 * Static entry points for sharing the app and inviting friends through whichever social network
 * Wire reports. VK shares are posted straight through the VK API from here. Facebook and Google
 * hand off to FacebookPostActivity or GooglePostActivity with a "kind" extra of SHARE_APP or
 * INVITE_USER. A successful share on any network shows the same toast and calls Core.shareApp. VK
 * invites go to a single user through sendVkInvite, and openPlayServices launches the Google Play
 * services package.
 */
package ru.oblerex.asteriumapp.social;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireConstants;
import ru.oblerex.dialog.Utils;

public class SocialShare
{

	public static void shareApp()
	{
		// NONE, or a network name outside the switch cases, leads to no action.
		String socialNetwork = Wire.getInstance().getSocialNetwork();
		if(WireConstants.NONE == socialNetwork) return;
		switch (socialNetwork)
		{
			case "VK": shareViaVk(); break;
			case "Facebook": shareViaFacebook(); break;
			case "Google": shareViaGoogle(); break;
		}
	}

	public static void inviteFriends()
	{
		String socialNetwork = Wire.getInstance().getSocialNetwork();
		// Only Facebook and Google have an invite path here; a VK value matches no case and
		// nothing happens.
		if(WireConstants.NONE == socialNetwork) return;
		switch (socialNetwork)
		{
			case "Facebook": inviteViaFacebook(); break;
			case "Google": inviteViaGoogle(); break;
		}
	}

	private static void shareViaFacebook()
	{
		Intent intent = new Intent(MyApp.getAppContext(), FacebookPostActivity.class);
		// The activity is started from the application context rather than an Activity, which
		// Android accepts only with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("kind", "SHARE_APP");
		MyApp.getAppContext().startActivity(intent);
	}

	private static void shareViaGoogle()
	{
		try
		{
			Intent intent = new Intent(MyApp.getAppContext(), GooglePostActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("kind", "SHARE_APP");
			MyApp.getAppContext().startActivity(intent);
		}
		catch(Exception e)
		{
			// Any exception while starting the Google screen is reported as a missing Google+
			// account alert.
			Utils.showAlert(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.abc_something_goes_wrong_title), MyApp.getAppContext().getString(R.string.abc_you_dont_have_googleplus_account));
		}
	}

	private static void shareViaVk()
	{
		String text = MyApp.getAppContext().getString(R.string.abc_app_share_message, Core.getInstance().getMySkytag());

		// The attachments parameter is one comma-joined string: the VK image resource followed by
		// the store link.
		VKRequest request = VKApi.wall().post(VKParameters.from("message", text, "attachments",
				MyApp.getAppContext().getString(R.string.abc_app_share_vk_image) + ","
						+ MyApp.getAppContext().getString(R.string.abc_app_in_google_play)));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response)
			{
				super.onComplete(response);
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				Core.getInstance().shareApp();
			}

			@Override
			public void onError(VKError error)
			{
				super.onError(error);
				// A failed wall post is logged and shown as a toast, and Core.shareApp is not
				// called.
				System.out.println(">>>>> APP SHARE FAIL: " + error.errorMessage);
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		});
	}

	public static void inviteViaGoogle()
	{
		Intent intent = new Intent(MyApp.getAppContext(), GooglePostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("kind", "INVITE_USER");
		// Uses the same new-task start as the share helpers, because only the application context
		// is available.
		MyApp.getAppContext().startActivity(intent);
	}

	public static void inviteViaFacebook()
	{
		Intent intent = new Intent(MyApp.getAppContext(), FacebookPostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("kind", "INVITE_USER");
		MyApp.getAppContext().startActivity(intent);
	}

	public static void sendVkInvite(String userId, final String title)
	{
		// The message is the share text, a newline and the store link, and the same image and link
		// are also attached as objects.
		String message = MyApp.getAppContext().getString(R.string.abc_app_share_message, Core.getInstance().getMySkytag()) + "\n"
				+ MyApp.getAppContext().getString(R.string.abc_app_in_google_play);

		VKAttachments attachments = new VKAttachments();
		attachments.add(new VKApiPhoto(MyApp.getAppContext().getString(R.string.abc_app_share_vk_image)));
		attachments.add(new VKApiLink(MyApp.getAppContext().getString(R.string.abc_app_in_google_play)));

		// messages.send goes to the single user id given; the title is used only to name the
		// recipient in the result toasts.
		VKParameters params = VKParameters.from("user_id", userId, "attachments", attachments, "message", message);
		VKRequest request = new VKRequest("messages.send", params);

		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response)
			{
				super.onComplete(response);
				Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.abc_toast_app_invite_sent_to, title), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(VKError error)
			{
				super.onError(error);
				System.out.println(">>>>> INVITE SEND FAIL: " + error);
				Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.abc_toast_app_invite_failed_to, title), Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void openPlayServices(Activity activity)
	{
		Intent intent = new Intent();
		// The intent names only the Play services package and the launcher category, so Android
		// resolves it to that package's launcher entry.
		intent.setPackage("com.google.android.gms");
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		activity.startActivity(intent);
	}
}
