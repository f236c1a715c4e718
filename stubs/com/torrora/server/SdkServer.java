// Stand-in for the SDK's server, run in this process: it signs a device in (a new guest, the same
// account again when asked for it with its token, or a Facebook account only where the caller gave it
// a profile), numbers orders for a signed-in account, and verifies a purchase against the order it
// numbered. It keeps its accounts and orders in memory. Signatures are not checked: it holds no key.
package com.torrora.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    private static JSONObject facebookProfile;
    private static int lastUid = 10000;
    private static int lastOrder = 0;

    /** The Facebook account that signs in from now on; a null name goes back to guests. */
    public static synchronized void setFacebookProfile(String name, String gender, String picture) {
        try {
            facebookProfile = name == null ? null
                    : new JSONObject().put("name", name).put("gender", gender).put("pic", picture);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers {"data":{…}}; a refused request throws IllegalStateException with the reason. */
    public static synchronized JSONObject request(String path, JSONObject params) throws JSONException {
        JSONObject data;
        switch (path) {
            case "login":
                data = login(params);
                break;
            case "order":
                data = order(params);
                break;
            case "verify":
                data = verify(params);
                break;
            default:
                throw new IllegalStateException("unknown request " + path);
        }
        return new JSONObject().put("data", data);
    }

    private static JSONObject login(JSONObject params) throws JSONException {
        JSONObject account = null;
        if (facebookProfile != null) {
            for (JSONObject known : accounts.values()) {
                if (known.has("fb") && known.getJSONObject("fb").getString("name").equals(facebookProfile.getString("name"))) {
                    account = known;
                }
            }
            if (account == null) {
                account = newAccount(facebookProfile.getString("name"), false, params).put("fb", facebookProfile);
            }
        } else {
            account = accounts.get(params.optString("uid"));
            if (account == null || !account.getString("token").equals(params.optString("userToken"))) {
                account = newAccount(null, true, params);
            }
        }
        return account.put("token", UUID.randomUUID().toString().replace("-", ""));
    }

    private static JSONObject newAccount(String userName, boolean guest, JSONObject params) throws JSONException {
        String uid = String.valueOf(++lastUid);
        JSONObject account = new JSONObject().put("uid", uid).put("userName", guest ? "guest" + uid : userName)
                .put("isGuest", guest).put("deviceId", params.optString("deviceId"));
        accounts.put(uid, account);
        return account;
    }

    private static JSONObject order(JSONObject params) throws JSONException {
        JSONObject account = accounts.get(params.optString("uid"));
        if (account == null || !account.getString("token").equals(params.optString("token"))) {
            throw new IllegalStateException("not signed in");
        }
        String orderNum = "QG" + System.currentTimeMillis() + (++lastOrder);
        orders.put(orderNum, params);
        return new JSONObject().put("orderNum", orderNum);
    }

    private static JSONObject verify(JSONObject params) throws JSONException {
        JSONObject purchase = new JSONObject(params.getString("purchaseJson"));
        JSONObject order = orders.get(params.getString("orderNum"));
        String message;
        if (order == null) {
            message = "VerifyFailed: no such order";
        } else if (!order.getString("goodsId").equals(purchase.getString("productId"))) {
            message = "VerifyFailed: the purchase is not the order's product";
        } else if (order.has("purchaseToken") && !order.getString("purchaseToken").equals(purchase.getString("purchaseToken"))) {
            message = "VerifyFailed: the order was paid by another purchase";
        } else {
            order.put("purchaseToken", purchase.getString("purchaseToken"));
            message = "AsyRequestSuccess";
        }
        return new JSONObject().put("message", message);
    }
}
