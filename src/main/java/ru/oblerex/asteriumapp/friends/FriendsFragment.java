/*
 * Supplies the friends page as a FriendListFragment fixed to its FRIENDS list, with the row menu
 * turned on or off by the caller.
 */
package ru.oblerex.asteriumapp.friends;

/**
 * The friends list. It is FriendListFragment in its FRIENDS mode, so its FriendSelectListener is
 * FriendListFragment.FriendSelectListener.
 */
public class FriendsFragment extends FriendListFragment {

    /**
     * @param showMenu whether rows get the per-friend menu (message, delete, block)
     */
    public static FriendsFragment newInstance(boolean showMenu) {
        FriendsFragment fragment = new FriendsFragment();
        // The mode and the menu flag travel in the arguments, so they survive re-creation of the
        // fragment.
        fragment.setArguments(arguments(FRIENDS, showMenu));
        return fragment;
    }

    public FriendsFragment() {
    }
}
