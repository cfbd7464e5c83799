/*
 * The stand-in server's billing, pay and VIP answers, computed from the catalogue's billing
 * section for the account whose sign-in token the request carries (an unknown token is refused
 * with 11): VIP info and balance, tickets, VIP prices, a product per movie, exchanges (refused: no
 * redeemable code exists) and orders (unpaid; only a test sets StandInServer.paid).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Pay {

    private Pay() {
    }

    private static JsonObject billing() {
        return StandInServer.catalogue.getAsJsonObject("billing");
    }

    private static boolean paid() {
        return StandInServer.paid;
    }

    /** The account's balance and tickets; none recorded for an account left out. */
    private static JsonObject record(JsonObject account) {
        JsonElement record = billing().getAsJsonObject("accounts").get(account.get("id").getAsString());
        return record != null ? record.getAsJsonObject() : new JsonObject();
    }

    private static String answer(int returnCode, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", returnCode);
        answer.add("data", data);
        return StandInServer.ok(answer);
    }

    private static String message(int returnCode, String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("msg", msg);
        return answer(returnCode, data);
    }

    private static String signInAgain() {
        return message(11, "登录已失效，请重新登录");
    }

    /** Not VIP unless billing is paid; the balance in fen, -1 when the account has none. */
    static String vipInfo(JsonObject account) {
        if (account == null) {
            return StandInServer.fail(11, "登录已失效，请重新登录");
        }
        JsonObject record = record(account);
        JsonObject data = new JsonObject();
        data.addProperty("type", paid() ? 1 : 0);
        data.addProperty("isVipMobile", paid() ? 1 : 0);
        data.addProperty("balance", record.has("balance") ? record.get("balance").getAsLong() : -1);
        JsonObject info = new JsonObject();
        info.add("data", data);
        return StandInServer.ok(info);
    }

    /** The count of the account's tickets of the type. */
    static String tickets(JsonObject account, String type) {
        if (account == null) {
            return signInAgain();
        }
        int count = 0;
        JsonArray tickets = record(account).getAsJsonArray("tickets");
        for (int i = 0; tickets != null && i < tickets.size(); i++) {
            count += tickets.get(i).getAsString().equals(type) ? 1 : 0;
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        return answer(0, data);
    }

    static String vipPrices() {
        JsonArray prices = billing().getAsJsonArray("vipPrices");
        if (prices.size() == 0) {
            return message(13, "暂时无法开通VIP");
        }
        JsonObject data = new JsonObject();
        data.add("prices", prices);
        return answer(0, data);
    }

    /** Each movie sells on its own as the product of its id, at the billing's movie price. */
    static String product(JsonObject account, String productId) {
        if (account == null) {
            return signInAgain();
        }
        for (JsonElement e : StandInServer.catalogue.getAsJsonArray("movies")) {
            JsonObject movie = e.getAsJsonObject();
            if (movie.get("id").getAsString().equals(productId)) {
                JsonObject price = new JsonObject();
                price.add("price", billing().get("moviePrice"));
                JsonObject product = new JsonObject();
                product.add("id", movie.get("id"));
                product.add("name", movie.get("title"));
                product.add("userPrice", price);
                JsonObject data = new JsonObject();
                data.add("product", product);
                return answer(0, data);
            }
        }
        return message(13, "该影片暂不支持单独购买");
    }

    static String exchange(JsonObject account) {
        return account == null ? signInAgain() : message(13, "兑换码无效或已使用");
    }

    static String order(JsonObject account) {
        if (account == null) {
            return signInAgain();
        }
        return paid() ? message(0, "支付成功") : message(13, "支付未完成，订单未支付");
    }
}
