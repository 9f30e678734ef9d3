/*
 * Binds each Avatar to a row, which may be recycled: the name through stripSkytagSuffix, the full
 * id as the skytag, an online lamp colour, and the photo cached in Core's store or a default
 * image. All three buttons of every row use this adapter as their click listener and carry the
 * row's id as their tag. onClick reads that tag to call Core's accept or decline, or to pass the
 * skytag on to the menu listener.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.fresh.R;

/**
 * Rows of users (friends, friendship requests or the blacklist). Rows of incoming requests get
 * accept and decline buttons; the menu button shows only when a menu listener is given.
 */
public class FriendListAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnFriendMenuListener {
        void onFriendMenuClick(String skytag, View itemView);
    }

    private final Context context;
    private final List<Avatar> users;
    /**
     * True for incoming requests, which get the accept and decline buttons.
     */
    private final boolean requests;
    private final OnFriendMenuListener menuListener;

    public FriendListAdapter(Context context, List<Avatar> users, boolean requests, OnFriendMenuListener menuListener) {
        this.context = context;
        this.users = users;
        this.requests = requests;
        this.menuListener = menuListener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null instead of throwing.
        return position < users.size() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the skytag's hashCode, and is 0 past the end.
        return position < users.size() ? users.get(position).id.hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; every field below is set on
            // each call, so no value is left over from the user a recycled row showed before.
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_list_item, null);
        }

        Avatar user = (Avatar) getItem(position);
        ((TextView) convertView.findViewById(R.id.lbUsername)).setText(OblerexHelper.stripSkytagSuffix(user.id));
        ((TextView) convertView.findViewById(R.id.lbSkytag)).setText(user.id);
        convertView.findViewById(R.id.userStatusLamp).setBackgroundResource(user.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        // Reads only what the store holds right now; a photo that arrives later appears once the
        // list is redrawn with notifyDataSetChanged.
        Bitmap photo = Core.getInstance().getStore().getBitmap(user.id);
        if (photo == null) {
            ((ImageView) convertView.findViewById(R.id.userPhoto)).setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            ((ImageView) convertView.findViewById(R.id.userPhoto)).setImageBitmap(photo);
        }

        // The skytag travels as the tag, since one listener serves the buttons of every row.
        View btnAccept = convertView.findViewById(R.id.btnAccept);
        btnAccept.setTag(user.id);
        btnAccept.setOnClickListener(this);
        // Visibility is set both ways because a recycled row may come from another mode's
        // settings.
        btnAccept.setVisibility(requests ? View.VISIBLE : View.GONE);

        View btnDecline = convertView.findViewById(R.id.btnDecline);
        btnDecline.setTag(user.id);
        btnDecline.setOnClickListener(this);
        btnDecline.setVisibility(requests ? View.VISIBLE : View.GONE);

        View btnMenu = convertView.findViewById(R.id.btnFriendMenu);
        btnMenu.setTag(user.id);
        btnMenu.setOnClickListener(this);
        btnMenu.setVisibility(menuListener != null ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        String skytag = (String) v.getTag();
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.btnAccept:
                Core.getInstance().acceptFriendship(skytag);
                break;
            case R.id.btnDecline:
                Core.getInstance().declineFriendship(skytag);
                break;
            case R.id.btnFriendMenu:
                if (menuListener != null) {
                    menuListener.onFriendMenuClick(skytag, v);
                }
                break;
        }
    }
}
