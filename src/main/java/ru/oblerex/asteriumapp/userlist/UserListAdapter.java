/*
 * Backs a hub's user list, where each row is a skytag in sorted order drawn from its cached
 * Avatar, its stored photo and Core's own-user and feature flags. Membership lives in a concurrent
 * set, while the rows come from a sorted list. addUser and removeUser rebuild that list from the
 * set, swap it in whole, and then notify the view. A tap on a row's menu button goes to the
 * OnUserMenuListener, with the button as the anchor.
 */
package ru.oblerex.asteriumapp.userlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Avatar;
import ru.oblerex.asteriumapp.core.AvatarCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.fresh.R;

public class UserListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private final long hubId;

    /**
     * This set backs the contains checks. It is built on a ConcurrentHashMap, so it holds each
     * name once and cannot hold null.
     */
    private Set<String> userNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>() );
    /**
     * Sets the row order for the view, and is replaced by a new sorted copy on each change rather
     * than edited in place.
     */
    private List<String> sortedUsers;
    private OnUserMenuListener menuListener;

	public UserListAdapter(Context context, long hubId, List<String> userList, OnUserMenuListener menuListener) {
		this.context = context;
		this.hubId = hubId;

        userNames.addAll( userList );

        sortedUsers = new ArrayList<String>();
        sortedUsers.addAll( userList );
        // This list is built straight from userList, so duplicates in userList show as repeated
        // rows even though the set holds each name once.
        Collections.sort(sortedUsers, comparator());

        this.menuListener = menuListener;
    }

    @Override
    public int getCount() {
        return sortedUsers.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end yield null instead of throwing.
        return position < sortedUsers.size() ? sortedUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The skytag's hash serves as the row id, so two names with the same hash share an id.
        return position < sortedUsers.size() ? sortedUsers.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.user_list_item, null);
        }

		String skytag = (String) getItem( position );

        Avatar avatar = AvatarCache.getInstance().getAvatar(skytag);

        if (avatar == null) {
			Log.e("UserListAdapter", "Use profile not found for: " + skytag);
            // Not cached yet (a user who has just joined): the row shows the skytag alone, so
            // a reused row keeps nothing of the user it showed before.
            avatar = new Avatar();
            avatar.id = skytag;
        }

        TextView lbUsername = (TextView) view.findViewById(R.id.lbUsername);
        lbUsername.setText(OblerexHelper.stripSkytagSuffix(avatar.id));
        // setPadding takes pixels, so friends get no left padding and everyone else gets 5 pixels.
        lbUsername.setPadding( avatar.friend ? 0 : 5, 0, 0, 0 );

        view.findViewById(R.id.imgStar).setVisibility( avatar.friend ? View.VISIBLE : View.GONE );


        TextView lbSkytag = (TextView) view.findViewById(R.id.lbSkytag);
        lbSkytag.setText(avatar.id);

        View lampView = view.findViewById(R.id.userStatusLamp);
        lampView.setBackgroundResource(avatar.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

		ImageView userPhotoView = (ImageView) view.findViewById(R.id.userPhoto);

        // The photo is looked up in Core's store by the row's skytag; when none is stored, the
        // default small user icon shows.
        Bitmap photo = Core.getInstance().getStore().getBitmap( skytag );

        if (photo == null) {
            userPhotoView.setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            userPhotoView.setImageBitmap(photo);
        }

        // The menu button is hidden for the own user and when neither feature is available
        View btnUserMenu = view.findViewById( R.id.btnUserMenu );
        // One listener serves every row, so the tag carries the skytag that tells onClick which
        // row's button was tapped.
        btnUserMenu.setTag( avatar.id );
        btnUserMenu.setOnClickListener( this );
        btnUserMenu.setVisibility(
            avatar.id.equals(Core.getInstance().getMySkytag()) ||
            !Core.getInstance().hasAnyFlag( new String[]{ "FRIENDS", "MESSAGING" } ) ?
                View.GONE : View.VISIBLE );

        return view;
	}

    public Comparator comparator() {
        return new StringComparator();
    }

    public void refreshUser( String skytag ) {

        // Changes for users who are not in this list cause no redraw.
        if (userNames.contains( skytag )) {
            notifyDataSetChanged();
        }
    }

    public void addUser( String skytag ) {

        // A skytag that is already present leaves the rows unchanged, but the view is still
        // notified.
        if (!userNames.contains( skytag )) {
            userNames.add( skytag );

            List<String> sorted = new ArrayList<String>();
            sorted.addAll(userNames);
            // Re-sorts the whole set. For example, adding "b" to a set holding "a" and "c" yields
            // the rows a, b, c.
            Collections.sort(sorted, comparator());

            sortedUsers = sorted;
        }

        notifyDataSetChanged();
    }

    public void removeUser( String skytag ) {

        // Removing an unknown skytag changes nothing but still notifies the view.
        if (userNames.contains( skytag )) {
            userNames.remove( skytag );

            List<String> sorted = new ArrayList<String>();
            sorted.addAll(userNames);
            Collections.sort(sorted, comparator());

            sortedUsers = sorted;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        if (menuListener != null) {
            // Only the menu button is handled; clicks on any other view do nothing, and so does
            // any click when no listener is set.
            switch (view.getId()) {
                case R.id.btnUserMenu: {
                    String userName = (String) view.getTag();
                    menuListener.onUserMenuClick( userName, view );
                    break;
                }
            }
        }
    }

    public interface OnUserMenuListener {
        void onUserMenuClick( String userName, View anchor );
    }
}
