/*
 * Binds a list of outgoing hub invites to rows showing the invitee's name, skytag, friend star,
 * online lamp, photo, and a cancel button or progress spinner. Clicking cancel asks Core to cancel
 * and redraws. The row itself disappears only when removeInvite is called with the matching skytag
 * and hub id. The adapter keeps the caller's list instance, so removals change that list too.
 */
package ru.oblerex.asteriumapp.hub_invites;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.AvatarCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class HubOutInviteAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    /**
     * The caller's list, kept as given. removeInvite deletes from it directly.
     */
    private List<HubInvite> invites;

    public HubOutInviteAdapter(Context context, List<HubInvite> invites) {
        super();

        this.context = context;
        this.invites = invites;
    }

    @Override
    public int getCount() {
        return invites.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null.
        return (position < invites.size() ? invites.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The hub id doubles as the row id, so two invites to the same hub share an id.
        // Out-of-range positions give 0.
        return (position < invites.size() ? invites.get(position).hubId : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused. Every view below is set again so nothing carries over from the previous
        // invite.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hub_out_invite_list_item, null);
        }

        HubInvite item = (HubInvite) getItem(position);
        Avatar avatar = AvatarCache.getInstance().getAvatar(item.skytag);
        if (avatar == null) {
            Log.e("HubOutInviteListAdapter", "Use profile not found for: " + item.skytag);
            // The row is then filled from the invite's skytag alone, so a reused row keeps
            // nothing of the invite it showed before.
            avatar = new Avatar();
            avatar.id = item.skytag;
        }
        ((TextView) convertView.findViewById(R.id.lbUsername)).setText(OblerexHelper.stripSkytagSuffix(avatar.id));
        ((TextView) convertView.findViewById(R.id.lbUsername)).setPadding(avatar.friend ? 0 : 5, 0, 0, 0);
        convertView.findViewById(R.id.imgStar).setVisibility(avatar.friend ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.lbSkytag)).setText(avatar.id);
        convertView.findViewById(R.id.userStatusLamp).setBackgroundResource(avatar.online ? R.color.color_obj_online : R.color.color_obj_offline_list);
        // The photo is looked up by skytag. A miss shows the small placeholder image.
        Bitmap photo = Core.getInstance().getStore().getBitmap(item.skytag);
        if (photo == null) {
            ((ImageView) convertView.findViewById(R.id.userPhoto)).setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            ((ImageView) convertView.findViewById(R.id.userPhoto)).setImageBitmap(photo);
        }

        // Pending state is checked by hub id alone, so every row for the same hub shows the
        // spinner together, with its cancel button hidden.
        boolean inviteActive = Core.getInstance().isInvitePending(item.hubId);
        View btn = convertView.findViewById(R.id.btnCancel);
        btn.setOnClickListener(this);
        // The tag carries the invite to onClick, which is shared by all rows.
        btn.setTag(item);
        btn.setVisibility(inviteActive ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.progress).setVisibility(inviteActive ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                HubInvite item = (HubInvite) v.getTag();
                System.out.println("Cancel invitation " + item.skytag + " to " + item.hubId);
                // The row stays listed. The redraw below lets each row show whatever pending state
                // Core now reports.
                Core.getInstance().cancelHubInvite(item.skytag, item.hubId);
                notifyDataSetChanged();

                break;
        }
    }

    public void removeInvite(String skytag, long hubId) {
        Iterator<HubInvite> it = invites.iterator();
        while (it.hasNext()) {
            HubInvite invite = it.next();
            // Both hub id and skytag must match. Only the first matching entry is removed, and
            // notifyDataSetChanged runs even when nothing matched.
            if (invite.hubId == hubId && invite.skytag.equals(skytag)) {
                it.remove();
                break;
            }
        }

        notifyDataSetChanged();
    }
}
