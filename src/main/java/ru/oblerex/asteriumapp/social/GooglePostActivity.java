/*
 * Opens a Google share or invite screen chosen by the "kind" extra, then waits for its result and
 * finishes. Invites go through AppInviteInvitation with request code 999, and shares go through
 * PlusShare with request code 0. onActivityResult tells the two apart only by whether the code is
 * 999. Both carry a deep link built as "/invite_by/" plus the value from getMySkytag, and an
 * unknown kind finishes at once.
 */
package ru.oblerex.asteriumapp.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.plus.PlusShare;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class GooglePostActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Reuses the Facebook post layout as this screen's content.
		setContentView(R.layout.activity_facebook_post);

		String kind = intent.getStringExtra("kind");
		if("SHARE_APP".equals(kind))
		{
			shareApp();

		}
		else if("INVITE_USER".equals(kind))
		{
			inviteUser(intent.getStringExtra("userId"));
		}
		else
		{
			finish();
		}
	}

	private void inviteUser(String userId)
	{
		// The invite message is formatted with the skytag, and the deep link is /invite_by/
		// followed by the same skytag.
		Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.app_name))
				.setMessage(getString(R.string.abc_lets_go_share_location, Core.getInstance().getMySkytag()))
				.setDeepLink(Uri.parse("/invite_by/" + Core.getInstance().getMySkytag()))
				.build();
		startActivityForResult(intent, 999);
	}


	private void shareApp()
	{
		String notice = MyApp.getAppContext().getString(R.string.abc_app_share_message, Core.getInstance().getMySkytag());

		PlusShare.Builder builder = new PlusShare.Builder(this);

		// The call-to-action button and the content URL both point at the store page, and the
		// button and the content deep link both use the same /invite_by/ path.
		builder.addCallToAction("JOIN_ME", Uri.parse(MyApp.getAppContext().getString(R.string.abc_app_in_google_play)), "/invite_by/" + Core.getInstance().getMySkytag());

		builder.setContentUrl(Uri.parse(MyApp.getAppContext().getString(R.string.abc_app_in_google_play)));
		builder.setContentDeepLinkId("/invite_by/" + Core.getInstance().getMySkytag(), null, null, null);
		builder.setText(notice);

		startActivityForResult(builder.getIntent(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any request code other than 999, including the share's 0, goes to the share branch.
		if(999 == requestCode)
		{
			if(resultCode == RESULT_OK)
			{
				System.out.println(">>>>>>>>>>>>> INVITE OK");
			}
			else
			{
				System.out.println(">>>>>>>>>>>>> INVITE FAIL");
			}
			finish();
		}
		else
		{
			if(RESULT_OK == resultCode)
			{
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				Core.getInstance().shareApp();
			}
			else if(RESULT_CANCELED != resultCode)
			{
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			super.onActivityResult(requestCode, resultCode, data);
			// Both branches finish the activity, so it closes after any result.
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
