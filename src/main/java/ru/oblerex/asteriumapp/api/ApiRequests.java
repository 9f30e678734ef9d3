/*
 * Builds and sends the requests of a JSON remote API. Each public method turns its arguments into
 * a JSONObject of named parameters, pairs it with an API method name through Wire.buildRequest,
 * and hands the result to Wire.send with the caller's ResponseCallback. The class is one eagerly
 * created instance reached through getInstance. It keeps no state of its own and imposes no call
 * order; the only object it shares with anything is the Wire singleton. Responses are never read
 * here and reach the caller only through cb. Every request method catches any exception from
 * building or sending, prints its stack trace and returns, so a failure such as a null list or
 * date is not rethrown and cb is not called by this class.
 */
package ru.oblerex.asteriumapp.api;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.geozone.CircleGeozone;
import ru.oblerex.asteriumapp.core.Contact;
import ru.oblerex.asteriumapp.wire.ResponseCallback;
import ru.oblerex.asteriumapp.wire.Wire;

public class ApiRequests {
	
	/**
	 * Holder for one entry of subscribeForObjects, which writes each pair as an {oid, mask} object
	 * in the "list" array; the fields are public and mutable, and nothing here checks their
	 * values.
	 */
	public static class ObjectSubscription {
		public long oid, mask;			
		public ObjectSubscription(long oid, long mask) {
			this.oid = oid;
			this.mask = mask;
		}
	}
	
	/**
	 * Created when the class is initialised, so getInstance never returns null and needs no
	 * locking; the instance has no fields, so sharing it shares no state.
	 */
	private static final ApiRequests instance = new ApiRequests();
	
	public static ApiRequests getInstance() {
		return instance;
	}

	/**
	 * Private so that instance stays the only object of this class.
	 */
	private ApiRequests() {}
	
	/**
	 * Goes through buildEmptyRequest, so the params handed to Wire are null rather than an empty
	 * object; the other argument-free methods do the same, except getPriceList and
	 * notifyAppShared.
	 */
	public void getObjectMap(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_object_map"), cb);
		} catch (Exception ex) {
			// Failure ends here: the stack trace is printed, nothing is rethrown and this method
			// does not call cb, so a caller that waits only on cb sees no outcome. Every request
			// method below handles failure the same way.
			ex.printStackTrace();
		}
	}
	
	public void getHubList(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_hub_list"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getIncomingHubInvites(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_incoming_hub_invites"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The hub id goes under "hubId", the key every hub method in this class uses for it.
	 */
	public void getSentHubInvites(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("get_sent_hub_invites", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void acceptHubInvitation(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("accept_hub_invitation", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void leaveHub(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("leave_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteHub(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("delete_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * kv carries the hub name in key and its description in value; a null kv throws inside the
	 * try, so no request is sent.
	 */
	public void createHub(boolean paid, KeyValue kv, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("name", kv.key);
			r.put("desc", kv.value);
			r.put("paid", paid);
			this.dispatch(this.buildRequest("create_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same name and description mapping as createHub, plus "hubId" to pick the hub; no paid flag
	 * is sent here.
	 */
	public void modifyHub(long hid, KeyValue kv, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			r.put("name", kv.key);
			r.put("desc", kv.value);
			this.dispatch(this.buildRequest("modify_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * capacity is sent as given; no range check happens on this side.
	 */
	public void extendHubCapacity(long hid, long capacity, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			r.put("capacity", capacity);
			this.dispatch(this.buildRequest("extend_hub_capacity", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void declineHubInvitation(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("decline_hub_invitation", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each ObjectSubscription becomes one {oid, mask} object in "list", in the list's order. An
	 * empty list sends an empty array; a null list throws in the for-each, so nothing goes out.
	 */
	public void subscribeForObjects(List<ObjectSubscription> objects, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			JSONArray l = new JSONArray();
			// The array goes into r while still empty and is filled afterwards; the entries still
			// reach the request because org.json keeps the array object itself. Later methods use
			// the same pattern.
			r.put("list", l);
			for (ObjectSubscription i : objects) {
				JSONObject j = new JSONObject();
				// j is added before its fields are set, for the same reason: the array holds the
				// very object the next two puts fill.
				l.put(j);
				j.put("oid", i.oid);
				j.put("mask", i.mask);
			}
			this.dispatch(this.buildRequest("subscribe_for_objects", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * objects becomes the "list" array of ids; revokeObjectsFromHub builds an identical body and
	 * only the method name differs, so the two should change together.
	 */
	public void shareObjectsWithHub(long hid, List<Long> objects, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			JSONArray l = new JSONArray();
			r.put("list", l);
			for (Long i : objects) {
				l.put(i);
			}
			this.dispatch(this.buildRequest("share_objects_with_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void revokeObjectsFromHub(long hid, List<Long> objects, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			JSONArray l = new JSONArray();
			r.put("list", l);
			for (Long i : objects) {
				l.put(i);
			}
			this.dispatch(this.buildRequest("revoke_objects_from_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getSharedWithHubObjects(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("get_shared_with_hub_objects", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The user is named by skytag, not by a numeric id; cancelHubInvitation sends the same two
	 * keys.
	 */
	public void inviteUserToHub(String skytag, long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			r.put("skytag", skytag);
			this.dispatch(this.buildRequest("invite_user_to_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void cancelHubInvitation(String skytag, long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			r.put("skytag", skytag);
			this.dispatch(this.buildRequest("cancel_hub_invitation", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	public void getHubUsers(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("get_hub_users", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getHubObjects(long hid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			this.dispatch(this.buildRequest("get_hub_objects", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The paid flag travels with the new skytag, as it does in createHub and
	 * registerSoftwareTracker.
	 */
	public void changeSkytag(boolean paid, String skytag, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("skytag", skytag);
			r.put("paid", paid);
			this.dispatch(this.buildRequest("change_skytag", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both passwords are put into the body as given; no comparison or hashing happens here.
	 */
	public void changePassword(String oldPass, String newPass, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oldPassword", oldPass);
			r.put("newPassword", newPass);
			this.dispatch(this.buildRequest("change_password", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Only the fields whose has...() check is true are written into "card", so an unset field is
	 * left out rather than cleared; if none is set, "card" goes out as an empty object.
	 */
	public void changeObjectCard(long oid, ObjectRequest req, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			JSONObject d = new JSONObject();
			r.put("card", d);
			if (req.hasObjectName()) d.put("name", req.getObjectName());
			if (req.hasCustomCode()) d.put("customCode", req.getCustomCode());
			if (req.hasSimNumber1()) d.put("simNumber1", req.getSimNumber1());
			if (req.hasSimNumber2()) d.put("simNumber2", req.getSimNumber2());
			// The key differs from the getter name: camera support is sent as
			// "enableCameraSupport".
			if (req.hasCameraSupport()) d.put("enableCameraSupport", req.getCameraSupport());
			this.dispatch(this.buildRequest("change_object_card", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getFreeTrackerSlots(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_free_tracker_slots"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getFreeSkytagChanges(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_free_skytag_changes"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getFreeHubSlots(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_free_hub_slots"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The field names differ from the parameter names: objectName goes to "name", deviceId to "id"
	 * and deviceIdSignature to "hash".
	 */
	public void registerSoftwareTracker(boolean paid, String deviceId, String deviceIdSignature, String objectName, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("name", objectName);
			r.put("id", deviceId);
			r.put("hash", deviceIdSignature);
			r.put("paid", paid);
			this.dispatch(this.buildRequest("register_software_tracker", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The device string goes under "deviceId", while registerSoftwareTracker sends its device id
	 * under "id".
	 */
	public void makeNewObjectPassword(String deviceId, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("deviceId", deviceId);
			this.dispatch(this.buildRequest("make_new_object_password", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * domain is sent beside the "list" of skytags; an empty skytags list sends an empty array, a
	 * null one throws before anything is sent.
	 */
	public void getUserFriendshipState(String domain, List<String> skytags, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("domain", domain);
			JSONArray list = new JSONArray();
			r.put("list", list);
			for (String skytag : skytags) {
				list.put(skytag);
			}
			this.dispatch(this.buildRequest("get_user_friendship_state", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void deleteFriend(String skytag, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("skytag", skytag);
			this.dispatch(this.buildRequest("delete_friend", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getFriends(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_friends"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getFriendshipRequests(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_friendship_requests"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getFriendshipSentRequests(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_friendship_sent_requests"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getUserBlacklist(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_user_blacklist"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * This and the friendship and blacklist methods after it each send only {skytag}; they differ
     * solely in the method name.
     */
    public void acceptFriendshipRequest(String skytag, ResponseCallback cb) {
        try {
            JSONObject r = new JSONObject();
            r.put("skytag", skytag);
            this.dispatch(this.buildRequest("accept_friendship_request", r), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void declineFriendshipRequest(String skytag, ResponseCallback cb) {
        try {
            JSONObject r = new JSONObject();
            r.put("skytag", skytag);
            this.dispatch(this.buildRequest("decline_friendship_request", r), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void cancelFriendshipSentRequest(String skytag, ResponseCallback cb) {
        try {
            JSONObject r = new JSONObject();
            r.put("skytag", skytag);
            this.dispatch(this.buildRequest("cancel_friendship_sent_request", r), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void addUserToBlacklist(String skytag, ResponseCallback cb) {
        try {
            JSONObject r = new JSONObject();
            r.put("skytag", skytag);
            this.dispatch(this.buildRequest("add_user_to_blacklist", r), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeUserFromBlacklist(String skytag, ResponseCallback cb) {
        try {
            JSONObject r = new JSONObject();
            r.put("skytag", skytag);
            this.dispatch(this.buildRequest("remove_user_from_blacklist", r), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendFriendshipRequest(String skytag, ResponseCallback cb) {
        try {
            JSONObject r = new JSONObject();
            r.put("skytag", skytag);
            this.dispatch(this.buildRequest("send_friendship_request", r), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    public void getFriendshipRequestCount(ResponseCallback cb) {
        try {
            this.dispatch(this.buildEmptyRequest("get_friendship_request_count"), cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * The three optional arguments are each checked for null before use: null backward leaves out
	 * "direction", true sends "backward", false "forward"; null start leaves out "startId" and
	 * null maxCount leaves out "limit". For example, (5, true, 120L, null) sends hubId 5,
	 * direction "backward" and startId 120 with no limit.
	 */
	public void getHubMessages(long hid, Boolean backward, Long start, Integer maxCount, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			// The null check must come first: the ternary unboxes backward, which would throw on
			// null and drop the whole request.
			if (backward != null)
				r.put("direction", backward ? "backward" : "forward");
			if (start != null)
				r.put("startId", start);
			if (maxCount != null)
				r.put("limit", maxCount);
			this.dispatch(this.buildRequest("get_hub_messages", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * replyId is optional and left out when null; text is put unconditionally.
	 */
	public void postMessageToHub(long hid, String text, Long replyId, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("hubId", hid);
			if (replyId != null) r.put("replyId", replyId);
			r.put("text", text);
			this.dispatch(this.buildRequest("post_message_to_hub", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes an array rather than a List; each skytag is appended in order, and a null array throws
	 * before sending.
	 */
	public void getUserProfile(String[] skytags, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			JSONArray l = new JSONArray();
			r.put("list", l);
			for (String s : skytags) {
				l.put(s);
			}
			this.dispatch(this.buildRequest("get_user_profile", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendMessageToUser(String skytag, String text, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("skytag", skytag);
			r.put("text", text);
			this.dispatch(this.buildRequest("send_message_to_user", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	public void setDialogMessageReaded(long id, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("messageId", id);
			this.dispatch(this.buildRequest("set_dialog_message_readed", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same optional paging keys and rules as getHubMessages, with the dialog picked by skytag
	 * instead of hubId.
	 */
	public void getDialogMessages(String skytag, Boolean backward, Long start, Integer maxCount, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("skytag", skytag);
			if (backward != null)
				r.put("direction", backward ? "backward" : "forward");
			if (start != null)
				r.put("startId", start);
			if (maxCount != null)
				r.put("limit", maxCount);
			this.dispatch(this.buildRequest("get_dialog_messages", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The provider is fixed to "Google"; the token is sent under "instance".
	 */
	public void enablePushNotifications(String token, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("provider", "Google");
			r.put("instance", token);
			this.dispatch(this.buildRequest("enable_push_notifications", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setAutosharing(boolean enable, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("enable", enable);
			this.dispatch(this.buildRequest("set_autosharing", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * data goes under "signedPurchase" and signature under "signature", both unchanged.
	 */
	public void processPurchase(String data, String signature, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("domain", "GOOGLE_PLAY"); // GOOGLE_PLAY
			r.put("signedPurchase", data);
			r.put("signature", signature);
			this.dispatch(this.buildRequest("process_purchase", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends an empty parameter object. The getters that use buildEmptyRequest pass null params
	 * instead.
	 */
	public void getPriceList(ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			this.dispatch(this.buildRequest("get_price_list", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The phone argument is sent under "text", not under a phone key. lat, lon and acc are boxed
	 * and passed straight to put, so a null one is dropped from the request; a call with only lat
	 * and lon set sends lat, lon and text.
	 */
	public void sendEmergencyAlert(String phone, Double lat, Double lon, Double acc, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("lat", lat);
			r.put("lon", lon);
			r.put("acc", acc);
			r.put("text", phone);
			this.dispatch(this.buildRequest("send_emergency_alert", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * hue is an int passed as is; no range is enforced here.
	 */
	public void setObjectHue(long oid, int hue, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("hue", hue);
			this.dispatch(this.buildRequest("set_object_hue", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Like getPriceList, sends an empty params object rather than null.
	 */
	public void notifyAppShared(ResponseCallback cb) {
		try {
			this.dispatch(this.buildRequest("notify_app_shared", new JSONObject()), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The single oid is wrapped in a one-element "oids" array, and both dates go out as epoch
	 * milliseconds from getTime(); a start one minute after the epoch is sent as 60000. A null
	 * start or end throws before sending.
	 */
	public void getObjectTrackPeriods(long oid, Date start, Date end, String timezone, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();		
			JSONArray l = new JSONArray();
			l.put(oid);
			r.put("oids", l);
			r.put("fromDate", start.getTime());
			r.put("toDate", end.getTime());
			r.put("tz", timezone);
			this.dispatch(this.buildRequest("get_object_track_periods", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unlike getObjectTrackPeriods this sends a plain "oid" and no timezone; the range keys are
	 * the same.
	 */
	public void getObjectTrackPoints(long oid, Date start, Date end, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("fromDate", start.getTime());
			r.put("toDate", end.getTime());
			this.dispatch(this.buildRequest("get_object_track_points", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * days goes out as given; no range check here.
	 */
	public void buyPremiumAccount(long days, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("days", days);
			this.dispatch(this.buildRequest("buy_premium_account", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The device id goes under "imei" and type under "deviceType"; coupon and dryRun are passed
	 * through, with the same keys activateTrialObject uses.
	 */
	public void activateObject(String type, String id, String name, String coupon, boolean dryRun, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("deviceType", type);
			r.put("imei", id);
			r.put("name", name);
			r.put("coupon", coupon);
			r.put("dryRun", dryRun);
			this.dispatch(this.buildRequest("activate_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getActivationPriceList(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_activation_price_list"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the same "deviceType" and "imei" keys as activateObject.
	 */
	public void findUnassignedObject(String type, String imei, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("deviceType", type);
			r.put("imei", imei);
			this.dispatch(this.buildRequest("find_unassigned_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendTextMessageToObject(long oid, String message, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("text", message);
			this.dispatch(this.buildRequest("send_text_message_to_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * points is sent under "amount".
	 */
	public void setObjectBonusPoints(long oid, long points, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("amount", points);
			this.dispatch(this.buildRequest("set_object_bonus_points", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * enableObjectRemovalSensor, enableObjectLowBatteryAlert, enableObjectSmsAlert and
	 * enableObjectAutoanswer send this same {oid, enable} body and differ only in the method name.
	 */
	public void enableObjectStepCounter(long oid, boolean enable, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("enable", enable);
			this.dispatch(this.buildRequest("enable_object_step_counter", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void enableObjectRemovalSensor(long oid, boolean enable, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("enable", enable);
			this.dispatch(this.buildRequest("enable_object_removal_sensor", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void enableObjectLowBatteryAlert(long oid, boolean enable, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("enable", enable);
			this.dispatch(this.buildRequest("enable_object_low_battery_alert", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void enableObjectSmsAlert(long oid, boolean enable, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("enable", enable);
			this.dispatch(this.buildRequest("enable_object_sms_alert", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * period goes under "seconds"; economyMode is optional and its key is left out when null.
	 */
	public void setObjectCheckinPeriod(long oid, long period, Boolean economyMode, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("seconds", period);
			if (economyMode != null)
				r.put("enableEcoMode", economyMode);
			this.dispatch(this.buildRequest("set_object_checkin_period", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void enableObjectFindZummer(long oid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			this.dispatch(this.buildRequest("enable_object_find_zummer", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * stealth is always sent, as true or false.
	 */
	public void clarifyObjectLocation(long oid, boolean stealth, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("stealth", stealth);
			this.dispatch(this.buildRequest("clarify_object_location", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * duration is passed straight to put, so a null duration removes the key and only oid and
	 * enable go out.
	 */
	public void setObjectRealtimeTracking(long oid, boolean enable, Long duration, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("enable", enable);
			r.put("duration", duration);
			this.dispatch(this.buildRequest("set_object_realtime_tracking", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void requestObjectMonitorCallback(long oid, String number, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("phone", number);
			this.dispatch(this.buildRequest("request_object_monitor_callback", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void restartObject(long oid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			this.dispatch(this.buildRequest("restart_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void shutdownObject(long oid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			this.dispatch(this.buildRequest("shutdown_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each Contact is serialised with its own toJson and appended in order under "phones".
	 * setObjectPhonebook and setObjectPhoneWhitelist build the same body, so only the method name
	 * tells them apart. A null list throws in the loop and nothing is sent.
	 */
	public void setObjectSosPhones(long oid, List<Contact> list, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			JSONArray a = new JSONArray();
			r.put("phones", a);
			for (Contact c : list)
				a.put(c.toJson());
			this.dispatch(this.buildRequest("set_object_sos_phones", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setObjectPhonebook(long oid, List<Contact> list, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			JSONArray a = new JSONArray();
			r.put("phones", a);
			for (Contact c : list)
				a.put(c.toJson());
			this.dispatch(this.buildRequest("set_object_phonebook", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setObjectPhoneWhitelist(long oid, List<Contact> list, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			JSONArray a = new JSONArray();
			r.put("phones", a);
			for (Contact c : list)
				a.put(c.toJson());
			this.dispatch(this.buildRequest("set_object_phone_whitelist", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Primary and slave numbers use the same "phone" key; the method name picks which one is set.
	 */
	public void setObjectPrimaryPhoneNumber(long oid, String number, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("phone", number);
			this.dispatch(this.buildRequest("set_object_primary_phone_number", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setObjectSlavePhoneNumber(long oid, String number, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("phone", number);
			this.dispatch(this.buildRequest("set_object_slave_phone_number", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * tz and lang go out as given under "timezone" and "language".
	 */
	public void setObjectRegionalSettings(long oid, String tz, String lang, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("timezone", tz);
			r.put("language", lang);
			this.dispatch(this.buildRequest("set_object_regional_settings", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getGeozoneList(ResponseCallback cb) {
		try {
			this.dispatch(this.buildEmptyRequest("get_geozone_list"), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the whole zone, not only changed fields: id, center from the center's toJson, radius,
	 * name, the three flags and the ids in "objects". createCircleGeozone builds the same body
	 * without "id".
	 */
	public void editCircleGeozone(CircleGeozone geofence, ResponseCallback cb) {
		try {
			JSONObject d = new JSONObject();
			d.put("id", geofence.getId());
			d.put("center", geofence.getCenter().toJson());
			d.put("radius", geofence.getRadius());
			d.put("name", geofence.getName());
			d.put("affectAllUserObjects", geofence.isAffectAllUserObjects());
			d.put("enableLeaveAlert", geofence.isEnableLeaveAlert());
			d.put("enableEnterAlert", geofence.isEnableEnterAlert());
			JSONArray a = new JSONArray();
			d.put("objects", a);
			for (Long i : geofence.getObjectIds()) {
				// longValue() unboxes each id, so a null entry throws here and the request is not
				// sent.
				a.put(i.longValue());
			}
			this.dispatch(this.buildRequest("edit_circle_geozone", d), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void createCircleGeozone(CircleGeozone geofence, ResponseCallback cb) {
		try {
			JSONObject d = new JSONObject();
			d.put("center", geofence.getCenter().toJson());
			d.put("radius", geofence.getRadius());
			d.put("name", geofence.getName());
			d.put("affectAllUserObjects", geofence.isAffectAllUserObjects());
			d.put("enableLeaveAlert", geofence.isEnableLeaveAlert());
			d.put("enableEnterAlert", geofence.isEnableEnterAlert());
			JSONArray a = new JSONArray();
			d.put("objects", a);
			for (Long i : geofence.getObjectIds()) {
				a.put(i.longValue());
			}
			this.dispatch(this.buildRequest("create_circle_geozone", d), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteGeozone(long id, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("id", id);
			this.dispatch(this.buildRequest("delete_geozone", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * content is sent as one string under "content".
	 */
	public void sendVoiceMailToObject(long oid, String content, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("content", content);
			this.dispatch(this.buildRequest("send_voice_mail_to_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * id is sent as "mailId"; type is passed through unchanged.
	 */
	public void getObjectVoiceMail(long oid, long id, String type, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("mailId", id);
			r.put("type", type);
			this.dispatch(this.buildRequest("get_object_voice_mail", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A null limit or beforeId is left out of the request, as is a null afterId in
	 * getObjectVoiceMailsAfter. "withText" is always true.
	 */
	public void getObjectVoiceMails(long oid, Long limit, Long beforeId, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("limit", limit);
			r.put("beforeId", beforeId);
			r.put("withText", true);
			this.dispatch(this.buildRequest("get_object_voice_mails", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Mirrors getObjectVoiceMails but pages by "afterId" instead of "beforeId", under its own
	 * method name.
	 */
	public void getObjectVoiceMailsAfter(long oid, Long limit, Long afterId, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("limit", limit);
			r.put("afterId", afterId);
			r.put("withText", true);
			this.dispatch(this.buildRequest("get_object_voice_mails_after", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The caller's array is embedded as is under "alarms"; its entries are not checked here.
	 */
	public void setObjectAlarmClock(long oid, JSONArray alarms, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("alarms", alarms);
			this.dispatch(this.buildRequest("set_object_alarm_clock", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * dndPeriods is embedded unchanged under "dndMode".
	 */
	public void setObjectDndMode(long oid, JSONArray dndPeriods, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("dndMode", dndPeriods);
			this.dispatch(this.buildRequest("set_object_dnd_mode", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setObjectRingerVolume(long oid, int volume, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("volume", volume);
			this.dispatch(this.buildRequest("set_object_ringer_volume", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteObject(long oid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			this.dispatch(this.buildRequest("delete_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The user is sent as "skytag", and the two role lists become the "addRoles" and "dropRoles"
	 * arrays.
	 */
	public void manageUserRightsForObject(long oid, String userId, List<String> add, List<String> drop, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("skytag", userId);
			r.put("addRoles", new JSONArray(add));
			r.put("dropRoles", new JSONArray(drop));
			this.dispatch(this.buildRequest("manage_user_rights_for_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getObjectUserRights(long oid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			this.dispatch(this.buildRequest("get_object_user_rights", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike the message getters, "direction" is always sent because forward is a primitive.
	 * startId goes under "id" and limit under "limit", and either is dropped when null; "describe"
	 * is always false. filter is sent only when it has entries, so null and an empty array give
	 * the same request; filter {3, 7} becomes "filter": [3, 7].
	 */
	public void getObjectEvents(long oid, Integer limit, Long startId, boolean forward, long[] filter, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("id", startId);
			r.put("describe", false);
			r.put("direction", forward ? "forward" : "backward");
			r.put("limit", limit);
			if (filter != null && filter.length > 0) {
				JSONArray a = new JSONArray();
				for (long i : filter)
					a.put(i);
				r.put("filter", a);
			}
			this.dispatch(this.buildRequest("get_object_events", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The range keys here are "from" and "to", not the "fromDate" and "toDate" of the track
	 * methods; both hold epoch milliseconds. An absent or empty filter adds no key, as in
	 * getObjectEvents.
	 */
	public void getObjectEventsInRange(long oid, Date lower, Date upper, long[] filter, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("from", lower.getTime());
			r.put("to", upper.getTime());
			r.put("describe", false);
			if (filter != null && filter.length > 0) {
				JSONArray a = new JSONArray();
				for (long i : filter)
					a.put(i);
				r.put("filter", a);
			}
			this.dispatch(this.buildRequest("get_object_events_in_range", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void captureObjectPhoto(long oid, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			this.dispatch(this.buildRequest("capture_object_photo", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The argument order is beforeId then limit, the reverse of getObjectVoiceMails; a null for
	 * either drops that key.
	 */
	public void getObjectPhotos(long oid, Long beforeId, Long limit, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("beforeId", beforeId);
			r.put("limit", limit);
			this.dispatch(this.buildRequest("get_object_photos", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes by the same oid and mailId pair that getObjectVoiceMail fetches by.
	 */
	public void deleteObjectMail(long oid, long mailId, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("mailId", mailId);
			this.dispatch(this.buildRequest("delete_object_mail", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void enableObjectAutoanswer(long oid, boolean enable, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("enable", enable);
			this.dispatch(this.buildRequest("enable_object_autoanswer", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Names an existing object by oid, where activateObject names a device by type and imei;
	 * coupon and dryRun use the same keys.
	 */
	public void activateTrialObject(long oid, String coupon, boolean dryRun, ResponseCallback cb) {
		try {
			JSONObject r = new JSONObject();
			r.put("oid", oid);
			r.put("coupon", coupon);
			r.put("dryRun", dryRun);
			this.dispatch(this.buildRequest("activate_trial_object", r), cb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	// Builds the request envelope for the method with its parameters
	private final JSONObject buildRequest(final String method, final JSONObject params) throws JSONException {
		return Wire.getInstance().buildRequest(method, params);
	}

	// Builds the request envelope for a method without parameters
	private final JSONObject buildEmptyRequest(final String method) throws JSONException {
		// The cast fixes the static type of the null, so the call resolves to the buildRequest
		// form that takes a JSONObject.
		return Wire.getInstance().buildRequest(method, (JSONObject)null);
	}

	// Hands the built request to the wire, the response goes to cb
	private void dispatch(JSONObject request, ResponseCallback cb) throws Exception {
		// Declared to throw Exception, which is why each request method wraps its body in
		// try/catch.
		Wire.getInstance().send(request, cb);
	}

}
