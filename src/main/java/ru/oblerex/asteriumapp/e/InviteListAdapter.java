/*
 * Renders pending hub invites from a Long-keyed map as list rows, one invite per row. getItem and
 * getItemId each snapshot the map's values into an array on every call, so positions follow the
 * map's current iteration order and the two agree as long as the map is not changed between calls.
 * getView fills a row from the invite and the sender's avatar, and tags the accept and decline
 * buttons with the invite id. onClick passes that id to Core and redraws, and getView then asks
 * Core.isInvitePending whether to swap the buttons for a progress view.
 */
package ru.oblerex.asteriumapp.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.AvatarCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class InviteListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this map show up on the next
     * redraw.
     */
    private Map<Long, PendingInvite> invites;

    public InviteListAdapter(Context context, Map<Long, PendingInvite> invites) {
        this.context = context;
        this.invites = invites;
    }

    @Override
    public int getCount() {
        return invites.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end, such as 3 in a two-invite map, yields null instead of throwing.
        Object[] array = invites.values().toArray();
        return position < array.length ? array[position] : null;
    }

    @Override
    public long getItemId(int position) {
        Object[] array = invites.values().toArray();
        // The invite id serves as the row id; a position past the end gives 0.
        return position < array.length ? ((PendingInvite) array[position]).id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every visibility and text below is set on each call, both ways,
        // rather than only when it differs from the layout default.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.incom_invite_list_item, null);
        }

        PendingInvite invite = (PendingInvite) getItem(position);
        Avatar profile = AvatarCache.getInstance().getAvatar(invite.user.id);

        // If the avatar is not cached, the row is filled from the invite's own sender profile, so
        // a reused row keeps nothing of the invite it showed before.
        if(profile == null) {
            Log.e("HubIncInviteListAd", "Use profile not found for: " + invite.user.id);
            profile = invite.user;
        }

        TextView lbUsername = (TextView) convertView.findViewById(R.id.lbUsername);
        // The name label shows the id with its suffix stripped, while lbSkytag below shows the
        // full id.
        lbUsername.setText(OblerexHelper.stripSkytagSuffix(profile.id));
        // Friends get no left padding and show the star.
        lbUsername.setPadding(profile.friend ? 0 : 5, 0, 0, 0);
        convertView.findViewById(R.id.imgStar).setVisibility(profile.friend ? View.VISIBLE : View.GONE);

        TextView lbSkytag = (TextView) convertView.findViewById(R.id.lbSkytag);
        lbSkytag.setText(profile.id);

        View lamp = convertView.findViewById(R.id.userStatusLamp);
        int userLampColor = profile.online ? R.color.color_obj_online : R.color.color_obj_offline_list;
        lamp.setBackgroundResource(userLampColor);

        ImageView profilePhotoView = (ImageView) convertView.findViewById(R.id.userPhoto);
        Bitmap profilePhoto = Core.getInstance().getStore().getBitmap(profile.id);
        // With no stored bitmap the default small icon is set, which also replaces any photo left
        // from a recycled row.
        if(profilePhoto == null) {
            profilePhotoView.setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            profilePhotoView.setImageBitmap(profilePhoto);
        }

        TextView lbHubName = (TextView) convertView.findViewById(R.id.lbHubName);
        lbHubName.setText(invite.name);
        TextView lbHubDesc = (TextView) convertView.findViewById(R.id.lbHubDesc);
        lbHubDesc.setText(invite.description);
	    TextView lbHubCounts = (TextView) convertView.findViewById(R.id.lbUserCount);
	    // Shown as current users over the limit, for example 3 / 10.
	    lbHubCounts.setText(invite.getUserCount() + " / " + invite.userLimit);
	    TextView lbObjectCount = (TextView) convertView.findViewById(R.id.lbObjectCount);
	    // The empty-string prefix makes this a String; an int alone would select the setText
	    // overload that takes a resource id.
	    lbObjectCount.setText("" + invite.getLinkCount());

	    // While Core reports this invite as pending, both buttons are hidden and the progress view
	    // shown, so neither can be pressed again from this row until Core stops reporting it.
	    boolean acceptInProgress = Core.getInstance().isInvitePending(invite.id);

        //buttons
        View btnDecline = convertView.findViewById(R.id.btnDecline);
        btnDecline.setOnClickListener(this);
        // The id is boxed to a Long here, and onClick unboxes it; it is the same key the fragment
        // later removes from its map.
        btnDecline.setTag(invite.id);
        btnDecline.setVisibility(acceptInProgress ? View.GONE : View.VISIBLE);

        View btnAccept = convertView.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);
        btnAccept.setTag(invite.id);
        btnAccept.setVisibility(acceptInProgress ? View.GONE : View.VISIBLE);

	    View progressView = convertView.findViewById(R.id.progress);
	    progressView.setVisibility(acceptInProgress ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAccept: {
                long hubId = (Long) v.getTag();
                System.out.println("accepted hubId: " + hubId);
                Core.getInstance().acceptInvite(hubId);
                // Redrawing at once lets getView read the new pending state from Core and show the
                // progress view.
                notifyDataSetChanged();
                break;
            }
            case R.id.btnDecline: {
                long hubId = (Long) v.getTag();
                System.out.println("DECLINED hubId: " + hubId);
                Core.getInstance().declineInvite(hubId);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
