/*
 * Runs a short-lived screen that logs the user in to Facebook with a publish permission. Depending
 * on the "kind" extra, it then either posts a link to the app or opens the app-invite dialog. The
 * login request starts at the end of onCreate, and its result comes back through onActivityResult,
 * which hands it to the CallbackManager so the registered login callback fires. Every login
 * outcome ends by finishing the activity, so the screen never stays open after that callback.
 */
package ru.oblerex.asteriumapp.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class FacebookPostActivity extends BaseActivity
{
	/**
	 * Created in onCreate and fed from onActivityResult; without that forwarding none of the
	 * Facebook login callbacks would run.
	 */
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		setContentView(R.layout.activity_facebook_post);
		// The Facebook SDK is initialised before the CallbackManager and LoginManager are used,
		// since they depend on it.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		// The callback is registered before the login call below, so the login result always has a
		// listener attached.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				final String kind = intent.getStringExtra("kind");
				if("SHARE_APP".equals(kind))
				{
					shareApp();
				}
				else if("INVITE_USER".equals(kind))
				{
					inviteFriends(intent.getStringExtra("userId"));
				}
				// The activity finishes right after starting the share or invite, and also for an
				// unknown or missing kind, in which case nothing is posted.
				FacebookPostActivity.this.finish();
			}

			@Override
			public void onCancel()
			{
				FacebookPostActivity.this.finish();
			}

			@Override
			public void onError(FacebookException exception)
			{
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				FacebookPostActivity.this.finish();
			}
		});

		// A single publish permission is requested; the posting in shareApp and the invite dialog
		// happen only after this login succeeds.
		List permissions = new ArrayList<>();
		permissions.add("publish_actions");

		LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
	}

	private void inviteFriends(String userId)
	{
		// If URL encoding fails the token stays empty, and the applink URL is still formatted with
		// that empty value.
		String token = "";
		try
		{
			token = URLEncoder.encode(Core.getInstance().getMySkytag(), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
		}
		// When no invite dialog can be shown, the user only gets a short toast.
		if(AppInviteDialog.canShow())
		{
			AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(getString(R.string.abc_facebook_applink_url, token)).setPreviewImageUrl(getString(R.string.abc_app_share_image)).build();
			AppInviteDialog.show(this, content);
		}
		else
		{
			Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_need_facebook_app_for_invites, Toast.LENGTH_SHORT).show();
		}
	}

	private void shareApp()
	{
		final String message = getString(R.string.abc_app_share_message, Core.getInstance().getMySkytag());
		// The post links to the app's store page, uses the share image as its picture, and carries
		// a message formatted with the value from getMySkytag.
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(Uri.parse(getString(R.string.abc_app_in_google_play))).
				setImageUrl(Uri.parse(getString(R.string.abc_app_share_image))).setContentDescription(message);
		ShareApi.share(builder.build(), new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result)
			{
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				// Core is told about the share only when the post succeeds; a cancel does nothing.
				Core.getInstance().shareApp();
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(FacebookException exception)
			{
				Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				FacebookPostActivity.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The callback manager gets the result first so the login callback registered in onCreate
		// can react to it.
		this.callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
