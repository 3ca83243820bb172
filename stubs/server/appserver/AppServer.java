// Stand-in for the app's server (api/AppService/*), which can't be had here: a small working server on
// 127.0.0.1 that keeps the users and orders of data.json in memory and changes them as asked.
package appserver;

import com.obdelia.service.common.MyCommon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {

    private static final File DIR = new File("stubs/server");

    private final HttpServer http;
    private final JSONArray goods;
    private final JSONArray users;
    private final JSONArray orders;
    /** The newest version of the app; its file is files/update.apk. */
    public String version;

    /** Starts serving on 127.0.0.1 at the given port, 0 for any free one. */
    public AppServer(int port) throws Exception {
        JSONObject data = new JSONObject(read(new File(DIR, "data.json")));
        version = data.getString("Version");
        goods = data.getJSONArray("Goods");
        users = data.getJSONArray("Users");
        orders = data.getJSONArray("Orders");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        try {
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("files/")) {
                body = Files.readAllBytes(new File(DIR, path).toPath());
            } else {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(path.replace("api/AppService/", ""), new JSONObject(request))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception e) {
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String name, JSONObject p) throws Exception {
        if (!name.equals("GetNewAndroidVersion") && !MyCommon.getSign(p.optString("timestr")).equals(p.optString("sign"))) {
            return error("签名错误");
        }
        JSONObject user;
        switch (name) {
            case "Login":
                user = find(users, "Phone", p.optString("phone"));
                if (user == null || !user.getString("Password").equals(p.optString("password"))) {
                    return error("手机号或密码错误");
                }
                user.put("RegId", p.optString("regId"));
                return ok(new JSONObject()
                        .put("AppUsers", new JSONObject().put("Phone", user.getString("Phone")))
                        .put("ERPUser", new JSONObject().put("Userid", user.getString("Userid"))
                                .put("UserName", user.getString("UserName")))
                        .put("RegId", user.getString("RegId")));
            case "CheckLogin":
                user = find(users, "Phone", p.optString("phone"));
                boolean elsewhere = user != null && user.has("RegId") && !user.getString("RegId").equals(p.optString("regId"));
                return ok(new JSONObject().put("LoginOut", elsewhere));
            case "LoginOut":
                user = find(users, "Phone", p.optString("phone"));
                if (user != null) {
                    user.remove("RegId");
                }
                return ok(new JSONObject());
            case "GetNewAndroidVersion":
                return ok(new JSONObject().put("Version", version).put("ApkUrl", url() + "files/update.apk"));
            case "WaitOrders":
                return page(select("0", null), p);
            case "Orders":
                return page(select(null, p.optString("userid")), p);
            case "OrderDetail": {
                JSONObject order = find(orders, "Orderid", p.optString("orderid"));
                return order == null ? error("订单不存在") : ok(new JSONObject().put("ERPHealthOrderDTO", row(order)));
            }
            case "Jiedan": {
                JSONObject order = find(orders, "Orderid", p.optString("orderid"));
                if (order == null || !order.getString("OrderStatus").equals("0")) {
                    return error("该订单已被接走");
                }
                order.put("OrderStatus", "1").put("Userid", p.optString("userid"));
                return ok(new JSONObject().put("Orderid", order.getString("Orderid")));
            }
            case "OrdersTongJi":
                return ok(tongji(p.optString("userid"), p.optString("startTime"), p.optString("endTime")));
            default:
                return error("未知接口");
        }
    }

    /** Counts of statuses 0 (every waiting order), 1, 2, 3 and 4, 5, 9 (the user's), start day inclusive, end day exclusive. */
    private JSONObject tongji(String userid, String startTime, String endTime) throws Exception {
        String[] keyOfStatus = {"weiJieDan", "yiJieDan", "start", "end", "end", "pingjia"};
        JSONObject result = new JSONObject().put("weiJieDan", 0).put("yiJieDan", 0).put("start", 0)
                .put("end", 0).put("pingjia", 0).put("cancel", 0);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String day = order.getString("TimeOrder").substring(0, 10);
            int status = Integer.parseInt(order.getString("OrderStatus"));
            String key = status == 9 ? "cancel" : status < keyOfStatus.length ? keyOfStatus[status] : null;
            boolean counted = status == 0 || userid.equals(order.optString("Userid"));
            if (key != null && counted && day.compareTo(startTime) >= 0 && day.compareTo(endTime) < 0) {
                result.put(key, result.getInt(key) + 1);
            }
        }
        return result;
    }

    /** Orders of that status (any when null) and user (any when null), newest first. */
    private List<JSONObject> select(String status, String userid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if ((status == null || status.equals(order.getString("OrderStatus")))
                    && (userid == null || userid.equals(order.optString("Userid")))) {
                found.add(order);
            }
        }
        found.sort((a, b) -> b.optString("TimeOrder").compareTo(a.optString("TimeOrder")));
        return found;
    }

    private JSONObject page(List<JSONObject> found, JSONObject p) throws Exception {
        int size = p.getInt("pageSize");
        int from = Math.min(found.size(), (p.getInt("pageIndex") - 1) * size);
        JSONArray list = new JSONArray();
        for (JSONObject order : found.subList(from, Math.min(found.size(), from + size))) {
            list.put(row(order));
        }
        return ok(new JSONObject().put("ListERPHealthOrderDTO", list));
    }

    /** An order as the app reads it: goods and serving user filled in, the sum worked out. */
    private JSONObject row(JSONObject order) throws Exception {
        JSONObject item = goods.getJSONObject(order.getInt("Goods"));
        JSONObject user = find(users, "Userid", order.optString("Userid"));
        double sum = order.getInt("OrderCount") * Double.parseDouble(item.getString("Price"));
        return new JSONObject(order.toString())
                .put("SumMoney", String.format("%.2f", sum))
                .put("eRPHealthGoodsDTO", new JSONObject(item.toString()).put("ImgZhutu", url() + item.getString("ImgZhutu")))
                .put("eRPUserDTO", user == null ? JSONObject.NULL
                        : new JSONObject().put("Userid", user.getString("Userid")).put("UserName", user.getString("UserName")));
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("Error", 0).put("Message", "").put("Data", new JSONArray().put(data));
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("Error", 1).put("Message", message).put("Data", new JSONArray());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
