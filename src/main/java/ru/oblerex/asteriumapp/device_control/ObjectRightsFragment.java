package ru.oblerex.asteriumapp.device_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.billing.Callback;
import ru.oblerex.asteriumapp.core.OblerexHelper;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.RoleTable;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

/**
 * Lists users holding the "object_control" role on one object and grants or revokes it. Changes go
 * to the server through Core, and the local table changes only when the OK broadcast returns.
 */
public class ObjectRightsFragment extends Fragment {
    private RightsEventReceiver receiver;
    private long objectId;
    private int userCount = 0;
    /**
     * Starts empty so the list can render before the server table arrives.
     */
    private RoleTable userRights = new RoleTable(0);

    public static ObjectRightsFragment newInstance(long oid) {
        ObjectRightsFragment frag = new ObjectRightsFragment();
        Bundle args = new Bundle();
        args.putLong("oid", oid);
        frag.setArguments(args);
        return frag;
    }

    public ObjectRightsFragment() {
    }

    /**
     * A null message clears the error.
     */
    public void setSkytagError(String msg) {
        TextInputLayout skytagLayout = (TextInputLayout)getView().findViewById(R.id.teSkytagLayout);
        skytagLayout.setError(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        objectId = args.getLong("oid");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_object_rights, container, false);
        Device device = Core.getInstance().getObject(objectId);
        if(device != null) {
            EditText skytagInput = (EditText) view.findViewById(R.id.teSkytag);
            skytagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action submits and consumes the event; other actions pass
                    // through.
                    if(EditorInfo.IME_ACTION_DONE == actionId) {
                        submitNewUser();
                        handled = true;
                    }
                    return handled;
                }
            });

            ImageButton btnAddUser = (ImageButton)view.findViewById(R.id.btnAddUser);
            btnAddUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitNewUser();
                }
            });
        }
        return view;
    }

    /**
     * Requests object control rights for the user
     * @param skytag
     */
    private void grantRights(String skytag) {
        // Stays busy until MANAGE_USER_OBJECT_RIGHTS_OK or MANAGE_USER_OBJECT_RIGHTS_FAILED
        // arrives for this object.
        setBusy(true);
        ArrayList<String> addRoles = new ArrayList<>();
        addRoles.add("object_control");
        ArrayList<String> delRoles = new ArrayList<>();
        Core.getInstance().manageUserObjectRights(objectId, skytag, addRoles, delRoles);
    }

    /**
     * Adding user to user table.
     */
    private void submitNewUser() {
        EditText skytagInput = (EditText) getView().findViewById(R.id.teSkytag);
        setSkytagError(null);
        final String skytag = skytagInput.getText().toString().trim();
        // Checks run in order and stop at the first failure. The trimmed input needs at least 5
        // characters (so "ab#c" fails) and must contain '#'. It must also differ from
        // getMySkytag and must not already hold the role in the local table.
        if (skytag.length() < 5) {
            setSkytagError(getString(R.string.abc_skytag_length_must_be_greater, 5));
        } else {
            if(! skytag.contains("#")) {
                setSkytagError(getString(R.string.abc_skytag_must_contain_sharp));
            } else {
                if (skytag.equals(Core.getInstance().getMySkytag())) {
                    setSkytagError(getString(R.string.abc_you_already_have_all_rights));
                } else {
                    Set<String> roles = userRights.getRoles().get(skytag);
                    if (roles != null && roles.contains("object_control")) {
                        setSkytagError(getString(R.string.abc_user_already_have_rights));
                    } else {
                        // With no USER_OBJECT_RIGHTS price the grant is sent at once. Otherwise
                        // the balance must cover the price and the user must confirm.
                        final Long payment = Core.getInstance().getIdForName("USER_OBJECT_RIGHTS");
                        if(payment == null) {
                            grantRights(skytag);
                        } else {
                            if(Core.getInstance().getFirstHub() == null || Core.getInstance().getFirstHub().balance < payment) {
                                OblerexHelper.showInsufficientFundsDialog(getContext(), Core.getInstance().getFirstHub(), payment);
                            } else {
                                OblerexHelper.showPurchaseConfirm(getContext(), Core.getInstance().getFirstHub(), payment, "USER_OBJECT_RIGHTS", new Callback() {
                                    @Override
                                    public void onComplete() {
                                        grantRights(skytag);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    private void addLocalRight(String skytag) {
        // Creates the role set on the first grant so later lookups find it.
        Set<String> userRoles= userRights.getRoles().get(skytag);
        if(userRoles == null) {
            userRoles = new HashSet<>();
            userRights.getRoles().put(skytag, userRoles);
        }
        userRoles.add("object_control");
        refreshUserList();
    }

    private void removeLocalRight(String skytag) {
        Set<String> userRoles= userRights.getRoles().get(skytag);
        // An emptied set stays in the map, and refreshUserList skips users without the role. The
        // list refreshes only when something was removed.
        if(userRoles != null && userRoles.contains("object_control")) {
            userRoles.remove("object_control");
            refreshUserList();
        }
    }

    private void confirmRevokeRights(final String skytag) {
        Utils.showConfirmDialogWithNegative(getContext(), getString(R.string.abc_revoke_user_object_role), getString(R.string.abc_are_you_sure_to_revoke_object_access, skytag), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stays busy until the result arrives; the row is removed only by the OK case.
                setBusy(true);
                ArrayList<String> addRoles = new ArrayList<>();
                ArrayList<String> delRoles = new ArrayList<>();
                delRoles.add("object_control");
                Core.getInstance().manageUserObjectRights(objectId, skytag, addRoles, delRoles);
            }
        });
    }

    private void addUserRow(final String skytag, LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.user_object_rights, parent, false);
        parent.addView(v);
        TextView tSkytag = (TextView) v.findViewById(R.id.lbSkytag);
        tSkytag.setText(skytag);
        v.findViewById(R.id.btnDropUserights).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRevokeRights(skytag);
            }
        });
    }

    private void updateListVisibility() {
        ViewGroup listView = (ViewGroup) getView().findViewById(R.id.objectUserRightsList);
        // The list and the "no rights" label are shown exclusively.
        listView.setVisibility(userCount > 0 ? View.VISIBLE : View.GONE);
        View lbNoRights = getView().findViewById(R.id.lbNoRights);
        lbNoRights.setVisibility(userCount > 0 ? View.GONE : View.VISIBLE);
    }

    private void refreshUserList() {
        ViewGroup listView = (ViewGroup) getView().findViewById(R.id.objectUserRightsList);
        // Rebuilds every row, and userCount counts only users holding "object_control".
        listView.removeAllViews();
        userCount = 0;
        for(String skytag : userRights.getRoles().keySet()) {
            Set<String> roles = userRights.getRoles().get(skytag);
            if (roles.contains("object_control")) {
                userCount++;
                addUserRow(skytag, LayoutInflater.from(getContext()), listView);
            }
        }
        updateListVisibility();
    }

    private void setBusy(boolean isBusy) {
        getView().findViewById(R.id.btnAddUser).setEnabled(!isBusy);
        getView().findViewById(R.id.teSkytag).setEnabled(!isBusy);
        // INVISIBLE keeps the spinner's space so the layout does not shift.
        getView().findViewById(R.id.progressObjectRights).setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideInitialProgress() {
        getView().findViewById(R.id.progressInitial).setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registered before the request below so its reply is not missed.
        receiver = new RightsEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.MANAGE_USER_OBJECT_RIGHTS_OK");
        intentFilter.addAction("Oblerex.Core.MANAGE_USER_OBJECT_RIGHTS_FAILED");
        intentFilter.addAction("Oblerex.Core.GET_OBJECT_USER_RIGHTS_OK");
        intentFilter.addAction("Oblerex.Core.GET_OBJECT_USER_RIGHTS_FAILED");
        MyApp.registerLocal(receiver, intentFilter);

        // request for user rights
        Core.getInstance().getObjectUserRights(objectId);

        // The price bar is hidden when the action has no price.
        Long payment = Core.getInstance().getIdForName("USER_OBJECT_RIGHTS");
        if (payment == null) {
            getView().findViewById(R.id.priceBar).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.priceBar).setVisibility(View.VISIBLE);
            TextView tvPrice = (TextView)getView().findViewById(R.id.lbPrice);
            tvPrice.setText(OblerexHelper.formatBalance(getContext(), Core.getInstance().getFirstHub(), payment));
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        MyApp.unregisterLocal(receiver);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class RightsEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every handler touches the view, so events are dropped without one.
            if(getView() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "Oblerex.Core.MANAGE_USER_OBJECT_RIGHTS_OK": {
                        // A missing "oid" reads as 0, and results for other objects are ignored.
                        long oid = intent.getLongExtra("oid", 0);
                        if (oid == objectId) {
                            setBusy(false);
                            EditText skytagInput = (EditText) getView().findViewById(R.id.teSkytag);
                            skytagInput.setText(null);
                            ArrayList<String> addRoles = intent.getStringArrayListExtra("addRoles");
                            String skytag = intent.getStringExtra("skytag");
                            // A non-empty addRoles list means a grant; anything else, including a
                            // missing list, is treated as a revoke.
                            if (addRoles != null && addRoles.size() > 0) {
                                addLocalRight(skytag);
                            } else {
                                removeLocalRight(skytag);
                            }
                        }
                        break;
                    }

                    case "Oblerex.Core.MANAGE_USER_OBJECT_RIGHTS_FAILED": {
                        long oid = intent.getLongExtra("oid", 0);
                        if (oid == objectId) {
                            setBusy(false);
                            // Code 7000 shows the user-not-found message. Other codes, including 0
                            // when the extra is missing, show the generic message with the code.
                            final int code = intent.getIntExtra("error", 0);
                            EditText skytagInput = (EditText) getView().findViewById(R.id.teSkytag);
                            String err;
                            switch(code) {
                                case 7000:
                                    err = getString(R.string.abc_user_not_found);
                                    break;

                                default:
                                    err = getString(R.string.abc_failed_to_set_rights, code);
                            }
                            setSkytagError(err);
                        }
                        break;
                    }

                    case "Oblerex.Core.GET_OBJECT_USER_RIGHTS_OK": {
                        // The initial spinner hides on any object's reply, before the oid check.
                        hideInitialProgress();
                        long oid = intent.getLongExtra("oid", 0);
                        if (oid == objectId) {
                            // Replaces the whole local table.
                            userRights = (RoleTable) intent.getSerializableExtra("users");
                            refreshUserList();
                        }
                        break;
                    }

                    case "Oblerex.Core.GET_OBJECT_USER_RIGHTS_FAILED": {
                        hideInitialProgress();
                        // ignore the error, show no users
                        refreshUserList();
                        break;
                    }
                }
            }
        }
    }
}
