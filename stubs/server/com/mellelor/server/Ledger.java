// Part of the stand-in for the app's backend server (a third-party server that can't be had here):
// the rules — documents (numbering, uuid, stock per store), money orders (balances, history), searches and statistics.
package com.mellelor.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;

final class Ledger {
    static final String[] DOC_TYPES = {"", "purchases", "sales", "movements", "return_sales", "return_purchases", "changes", "cost_price"};
    static final String[] COUNTERPARTY = {"clients", "suppliers"};

    interface Make { JSONObject make() throws Exception; }

    /** The entry of a map under a key, made on first use. */
    static JSONObject row(Map<String, JSONObject> m, String k, Make f) throws Exception {
        JSONObject r = m.get(k);
        if (r == null) m.put(k, r = f.make());
        return r;
    }

    interface Move { void on(JSONObject doc, JSONObject line, String product, String store, double delta, double after) throws Exception; }

    /** Doc type key from a key or a numeric code; a change's kind (61-63, inventory, in, out, changes_*), as the app
     *  names a document made as one, is `changes`. */
    static String key(Object t) throws Exception {
        String s = String.valueOf(t);
        if (s.matches("\\d+") && Integer.parseInt(s) < DOC_TYPES.length) return DOC_TYPES[Integer.parseInt(s)];
        if (s.matches("6\\d|inventory|in|out|changes_.*")) return "changes";
        return s;
    }

    static long sec(long v) { return v > 100_000_000_000L ? v / 1000 : v; }

    static double num(JSONObject o, String k) { return o == null ? 0 : o.optDouble(k, 0) != o.optDouble(k, 0) ? 0 : o.optDouble(k, 0); }

    static String ref(JSONObject doc, String side) throws Exception { JSONObject o = doc.optJSONObject(side); return o == null ? "" : o.optString("_id"); }

    static boolean posted(JSONObject d) throws Exception { return d.optBoolean("status") && !d.optBoolean("deleted"); }

    static boolean done(JSONObject o) throws Exception { return o.optBoolean("status") && !o.optBoolean("deleted"); }

    /** The counterparty (client or supplier) side of a document, or null. */
    static JSONObject counterparty(JSONObject doc) throws Exception {
        for (String side : new String[]{"to", "from"}) {
            JSONObject o = doc.optJSONObject(side);
            if (o != null && Arrays.asList(COUNTERPARTY).contains(o.optString("type"))) return o;
        }
        return null;
    }

    /** The store a stock document works on (for movements: the from-store). */
    static String store(JSONObject doc) throws Exception {
        String s = doc.optString("store", "");
        if (!s.isEmpty()) return s;
        String t = key(doc.opt("type"));
        return t.equals("purchases") || t.equals("return_sales") ? ref(doc, "to") : ref(doc, "from");
    }

    static List<JSONObject> byDate(Collection<JSONObject> docs) throws Exception {
        List<JSONObject> l = new ArrayList<>(docs);
        l.sort(Comparator.comparingLong((JSONObject d) -> sec(d.optLong("date"))).thenComparingLong(d -> d.optLong("created")));
        return l;
    }

    /** Replays the posted documents dated before `until` into stock (product -> store -> qty), reporting every move. */
    static Map<String, Map<String, Double>> replay(StubServer.Co co, long until, Move m) throws Exception {
        Map<String, Map<String, Double>> stock = new HashMap<>();
        for (JSONObject d : byDate(co.c("docs").values())) {
            if (!posted(d) || sec(d.optLong("date")) >= until) continue;
            String t = key(d.opt("type")), sub = d.optString("sub_type", "");
            if (t.equals("cost_price")) continue;
            JSONArray lines = d.optJSONArray("products");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject ln = lines.getJSONObject(i), pr = co.c("catalog").get(ln.optString("_id"));
                String pt = pr != null ? pr.optString("type") : ln.optJSONObject("product") != null ? ln.getJSONObject("product").optString("type") : "";
                if (pt.equals("service") || pt.equals("set") || pt.equals("group")) continue;
                String pid = ln.optString("_id");
                Map<String, Double> ps = stock.computeIfAbsent(pid, k -> new HashMap<>());
                double q = Math.abs(num(ln, "qty"));
                if (t.equals("movements")) {
                    apply(ps, d, ln, pid, ref(d, "from"), -q, m);
                    apply(ps, d, ln, pid, ref(d, "to"), q, m);
                    continue;
                }
                String st = store(d);
                double delta;
                // an inventory line's qty is the counted quantity less the stock (`counted` only flags a counted line)
                if (t.equals("changes")) delta = sub.equals("in") || sub.equals("62") ? q : sub.equals("out") || sub.equals("63") ? -q : num(ln, "qty");
                else delta = t.equals("purchases") || t.equals("return_sales") ? q : -q;
                apply(ps, d, ln, pid, st, delta, m);
            }
        }
        return stock;
    }

    static void apply(Map<String, Double> ps, JSONObject d, JSONObject ln, String pid, String st, double delta, Move m) throws Exception {
        double after = ps.getOrDefault(st, 0.0) + delta;
        ps.put(st, after);
        if (m != null) m.on(d, ln, pid, st, delta, after);
    }

    static JSONObject withStock(JSONObject p, Map<String, Map<String, Double>> stock) throws Exception {
        JSONObject s = new JSONObject();
        for (Map.Entry<String, Double> e : stock.getOrDefault(p.getString("_id"), Map.of()).entrySet()) s.put(e.getKey(), e.getValue());
        return new JSONObject(p.toString()).put("stock", s);
    }

    /** When each product's stock last moved: the latest save or removal of a document holding its line. */
    static Map<String, Long> moved(StubServer.Co co) throws Exception {
        Map<String, Long> m = new HashMap<>();
        for (JSONObject d : co.c("docs").values()) {
            JSONArray lines = d.optJSONArray("products");
            for (int i = 0; lines != null && i < lines.length(); i++) m.merge(lines.getJSONObject(i).optString("_id"), d.optLong("updated"), Math::max);
        }
        return m;
    }

    static double total(Map<String, Map<String, Double>> stock, String pid) throws Exception {
        double t = 0;
        for (double v : stock.getOrDefault(pid, Map.of()).values()) t += v;
        return t;
    }

    // ---------------------------------------------------------------- documents

    /** Creates (id empty: same uuid ⇒ the same document; new number per type) or merges a document. */
    static JSONObject saveDoc(StubServer s, StubServer.Rq r, String type, String id, JSONObject in) throws Exception {
        String t = key(type.isEmpty() ? in.opt("type") : type), uuid = in.optString("uuid", r.p("uuid", ""));
        if (id == null || id.isEmpty()) {
            for (JSONObject d : r.co.c("docs").values()) if (!uuid.isEmpty() && uuid.equals(d.optString("uuid"))) return d;
            in.put("_id", "").put("type", t).put("uuid", uuid.isEmpty() ? UUID.randomUUID().toString() : uuid);
            if (in.optString("number", "").isEmpty()) in.put("number", String.valueOf(r.co.next("doc_" + t)));
            if (!in.has("date")) in.put("date", s.now());
            if (!in.has("_user")) in.put("_user", r.user.getString("_id"));
            if (!in.has("status")) in.put("status", true);
            in.remove("_id");
        } else {
            s.get(r, "docs", id);
            in.put("_id", id).put("type", t);
        }
        JSONObject d = s.put(r, "docs", in);
        // the money orders sent with the document are the company's orders, tied to it by doc_id
        JSONArray os = d.optJSONArray("orders");
        for (int i = 0; os != null && i < os.length(); i++) {
            JSONObject o = new JSONObject(os.getJSONObject(i).toString()).put("doc_id", d.getString("_id"));
            os.put(i, saveOrder(s, r, r.co.c("orders").containsKey(o.optString("_id")) ? o.getString("_id") : "", o));
        }
        settle(r.co, d);
        // an inventory's lines carry the stock before and after the count, as its result tab reads them
        if (t.equals("changes") && d.optString("sub_type").matches("inventory|61"))
            replay(r.co, Long.MAX_VALUE, (doc, ln, p, st, delta, after) -> { if (doc == d) ln.put("qty_before", after - delta).put("qty_after", after); });
        return d;
    }

    /** A document's payments: the sum of its done money orders, and whether they cover the document's sum. */
    static void settle(StubServer.Co co, JSONObject d) throws Exception {
        if (d == null) return;
        double sum = 0;
        for (JSONObject o : co.live("orders")) if (d.getString("_id").equals(o.optString("doc_id")) && done(o)) sum += Math.abs(num(o, "sum"));
        d.put("payments", new JSONObject().put("orders_sum", sum).put("paid", sum >= Math.abs(num(d, "sum")) - 0.005));
    }

    static boolean in(Object filterValue, Object value) throws Exception {
        if (filterValue == null || filterValue == JSONObject.NULL) return true;
        JSONArray a = filterValue instanceof JSONArray ? (JSONArray) filterValue : new JSONArray().put(filterValue);
        if (a.length() == 0) return true;
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.get(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    static JSONArray arr(Object v) {
        return v instanceof JSONArray ? (JSONArray) v : v == null || v == JSONObject.NULL ? new JSONArray() : new JSONArray().put(v);
    }

    static boolean inTime(JSONObject f, long date) throws Exception {
        long st = sec(f.optLong("start", 0)), en = f.has("end") ? sec(f.optLong("end")) : Long.MAX_VALUE;
        return sec(date) >= st && sec(date) <= en;
    }

    static boolean docMatches(JSONObject d, JSONObject f) throws Exception {
        if (d.optBoolean("deleted") != f.optBoolean("deleted", false) || !inTime(f, d.optLong("date"))) return false;
        // type codes/keys, or for `changes` also sub_type codes (61 inventory, 62 in, 63 out); none = all
        JSONArray types = arr(f.opt("type")), subs = arr(f.opt("sub_type"));
        boolean typeOk = types.length() + subs.length() == 0 
                || subs.length() > 0 && d.optString("type").equals("changes") && (in(subs, subCode(d.optString("sub_type"))) || in(subs, d.optString("sub_type")));
        for (int i = 0; i < types.length(); i++) typeOk |= key(types.get(i)).equals(d.optString("type"));
        if (!typeOk) return false;
        Object st = f.opt("status");
        if (st != null && st != JSONObject.NULL && !in(st, d.optBoolean("status")) && !in(st, d.optBoolean("status") ? 1 : 0)) return false;
        if (f.has("fiscal") && !f.isNull("fiscal") && f.optBoolean("fiscal") != (!d.isNull("fiscal") && d.has("fiscal") && !Boolean.FALSE.equals(d.opt("fiscal")))) return false;
        if (!in(f.opt("user"), d.optString("_user")) || !in(f.opt("state"), d.optInt("state")) || !in(f.opt("_shift"), d.optString("_shift"))) return false;
        for (String k : new String[]{"contractor", "contractor2"})
            if (!in(f.opt(k), ref(d, "from")) && !in(f.opt(k), ref(d, "to")) && !in(f.opt(k), d.optString("store"))) return false;
        if (f.has("payment") && !f.isNull("payment")) {
            JSONObject p = d.optJSONObject("payments");
            if (f.optBoolean("payment") != (p != null && p.optBoolean("paid"))) return false;
        }
        String text = f.optString("search_text", "").toLowerCase(Locale.ROOT);
        return text.isEmpty() || d.toString().toLowerCase(Locale.ROOT).contains(text);
    }

    static String subCode(String sub) throws Exception { return sub.equals("inventory") ? "61" : sub.equals("in") ? "62" : sub.equals("out") ? "63" : sub; }

    static List<JSONObject> searchDocs(StubServer.Co co, JSONObject f) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject d : byDate(co.c("docs").values())) if (docMatches(d, f)) l.add(0, d);
        return l;
    }

    /** Moves of one product, newest first: {doc, deleted, _user, qty, qty_after}. */
    static List<JSONObject> movesOf(StubServer.Co co, String pid) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        replay(co, Long.MAX_VALUE, (d, ln, p, st, delta, after) -> {
            if (p.equals(pid)) l.add(0, new JSONObject().put("doc", d).put("deleted", d.optBoolean("deleted")).put("_user", d.optString("_user"))
                    .put("qty", delta).put("qty_after", after).put("store", st).put("price", num(ln, "price"))
                    .put("payments", d.optJSONObject("payments") != null ? d.getJSONObject("payments") : new JSONObject().put("orders_sum", 0).put("paid", false)));
        });
        return l;
    }

    /** A shift with its store and sums of its documents {type,count,sum,discount_sum}, orders {type,cash,source,…}, payments {type,cash,…}. */
    static JSONObject shiftView(StubServer.Co co, JSONObject sh) throws Exception {
        String id = sh.getString("_id");
        LinkedHashMap<String, JSONObject> docs = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), pays = new LinkedHashMap<>();
        for (JSONObject d : co.live("docs")) if (id.equals(d.optString("_shift")) && posted(d)) {
            JSONObject r = row(docs, d.optString("type"), () -> new JSONObject().put("type", d.optString("type")).put("count", 0).put("sum", 0).put("discount_sum", 0));
            add(r, Math.abs(num(d, "sum")));
            r.put("discount_sum", num(r, "discount_sum") + num(d, "discount_sum"));
        }
        for (JSONObject o : co.live("orders")) if (id.equals(o.optString("_shift")) && done(o)) {
            String t = o.optString("type");
            boolean cash = o.optBoolean("cash");
            add(row(orders, t + cash + o.optInt("source"), () -> new JSONObject().put("type", t).put("cash", cash).put("source", o.optInt("source")).put("count", 0).put("sum", 0)), num(o, "sum"));
            add(row(pays, t + cash, () -> new JSONObject().put("type", t).put("cash", cash).put("count", 0).put("sum", 0)), num(o, "sum"));
        }
        JSONObject v = new JSONObject(sh.toString()).put("docs", new JSONArray(docs.values())).put("orders", new JSONArray(orders.values()))
                .put("payments", new JSONArray(pays.values()));
        JSONObject st = co.c("stores").get(sh.optString("_store"));
        return st != null ? v.put("store", st) : v;
    }

    /** A register with the money it holds: with an open shift, the shift's opening money plus its done cash debits less its
     * done cash credits (the orders its shift card sums); with none open, the last closed shift's closing money; with no shift, 0. */
    static JSONObject withMoney(StubServer.Co co, JSONObject register) throws Exception {
        JSONObject open = null, closed = null;
        for (JSONObject sh : co.live("shifts")) if (register.getString("_id").equals(sh.optString("_register"))) {
            if (sh.isNull("closed")) { if (open == null || sh.optLong("open") > open.optLong("open")) open = sh; }
            else if (closed == null || sh.optLong("closed") > closed.optLong("closed")) closed = sh;
        }
        double money = 0;
        if (open != null) {
            money = num(open.optJSONObject("data"), "open_money");
            for (JSONObject o : co.live("orders")) if (open.getString("_id").equals(o.optString("_shift")) && done(o) && o.optBoolean("cash")) money += signed(o);
        } else if (closed != null) money = num(closed.optJSONObject("data"), "close_money");
        return new JSONObject(register.toString()).put("money", money);
    }

    // ---------------------------------------------------------------- money

    static boolean orderMatches(JSONObject o, JSONObject f) throws Exception {
        if (o.optBoolean("deleted") || !inTime(f, o.optLong("date"))) return false;
        JSONObject c = o.optJSONObject("contragent");
        String text = f.optString("search_text", "").toLowerCase(Locale.ROOT);
        return in(f.opt("status"), o.optBoolean("status")) && in(f.opt("user"), o.optString("_user")) && in(f.opt("store"), o.optString("store"))
                && in(f.opt("type"), o.optString("type")) && in(f.opt("source"), o.optInt("source")) && in(f.opt("doc_id"), o.optString("doc_id"))
                && in(f.opt("contragent"), c == null ? "" : c.optString("_id")) && in(f.opt("_shift"), o.optString("_shift"))
                && in(f.opt("_register"), o.optString("_register")) && (text.isEmpty() || o.toString().toLowerCase(Locale.ROOT).contains(text));
    }

    static List<JSONObject> searchOrders(StubServer.Co co, JSONObject f) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : byDate(co.c("orders").values())) if (orderMatches(o, f)) {
            if (f.optInt("sort") == 1) l.add(o); else l.add(0, o);
        }
        return l;
    }

    static JSONObject saveOrder(StubServer s, StubServer.Rq r, String id, JSONObject in) throws Exception {
        if (id == null || id.isEmpty()) {
            in.remove("_id");
            if (in.optString("number", "").isEmpty()) in.put("number", String.valueOf(r.co.next("order")));
            if (!in.has("date")) in.put("date", s.now());
            if (!in.has("_user")) in.put("_user", r.user.getString("_id"));
            if (!in.has("status")) in.put("status", true);
            JSONObject acc = r.co.c("stores").get(in.optString("store"));
            if (acc != null) in.put("store_name", acc.optString("name"));
        } else {
            s.get(r, "orders", id);
            in.put("_id", id);
        }
        JSONObject o = s.put(r, "orders", in);
        settle(r.co, r.co.c("docs").get(o.optString("doc_id")));
        return o;
    }

    static double signed(JSONObject o) throws Exception {
        String t = o.optString("type");
        return t.equals("debit") ? num(o, "sum") : t.equals("credit") ? -Math.abs(num(o, "sum")) : 0;
    }

    /** Balance of an account from its done orders dated before `until`. */
    static double balance(StubServer.Co co, String account, long until) throws Exception {
        double b = 0;
        for (JSONObject o : co.c("orders").values())
            if (done(o) && account.equals(o.optString("store")) && sec(o.optLong("date")) < until) b += signed(o);
        return b;
    }

    static JSONObject history(StubServer.Co co, String account, long start, long end) throws Exception {
        if (account.isEmpty()) return new JSONObject().put("start_balance", 0).put("data", new JSONArray()); // an account not saved yet: no order names it
        double bal = balance(co, account, start);
        JSONObject res = new JSONObject().put("start_balance", bal);
        TreeMap<Long, double[]> days = new TreeMap<>();
        for (JSONObject o : byDate(co.c("orders").values())) {
            long t = sec(o.optLong("date"));
            if (!done(o) || !account.equals(o.optString("store")) || t < start || t > end) continue;
            double[] d = days.computeIfAbsent(t - Math.floorMod(t, StubServer.DAY), k -> new double[2]);
            d[signed(o) >= 0 ? 0 : 1] += signed(o);
        }
        JSONArray pts = new JSONArray();
        for (Map.Entry<Long, double[]> e : days.entrySet()) {
            bal += e.getValue()[0] + e.getValue()[1];
            pts.put(new JSONObject().put("point", e.getKey()).put("balance", bal).put("income", e.getValue()[0]).put("outcome", e.getValue()[1]));
        }
        return res.put("data", pts);
    }

    static JSONArray finance(StubServer.Co co, String account, JSONArray periods) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < periods.length(); i++) {
            JSONObject p = periods.getJSONObject(i), src = new JSONObject();
            double inc = 0, outc = 0;
            for (JSONObject o : co.c("orders").values()) {
                if (!done(o) || !inTime(p, o.optLong("date")) || !(account.isEmpty() || account.equals(o.optString("store")))) continue;
                double v = signed(o);
                if (v >= 0) inc += v; else outc += v;
                String k = String.valueOf(o.optInt("source"));
                src.put(k, src.optDouble(k, 0) + v);
            }
            out.put(new JSONObject().put("start", p.optLong("start")).put("end", p.optLong("end")).put("income", inc).put("outcome", outc).put("source", src));
        }
        return out;
    }

    static boolean isAccount(JSONObject st) throws Exception { return !st.optString("type", "stores").equals("stores"); }

    // ---------------------------------------------------------------- statistics

    /** Counterparty statistic: docs {count,sum} by type and money {count,sum} by order type. */
    static JSONObject cntrStat(StubServer.Co co, String id, long start, long end) throws Exception {
        JSONObject r = new JSONObject(), f = new JSONObject().put("start", start).put("end", end);
        for (String t : new String[]{"sales", "purchases", "return_sales", "return_purchases", "debit", "credit"})
            r.put(t, new JSONObject().put("count", 0).put("sum", 0));
        if (id.isEmpty()) return r; // an object not saved yet: no document or order names it (orders without one carry an empty id)
        for (JSONObject d : co.c("docs").values()) {
            JSONObject c = counterparty(d);
            if (posted(d) && c != null && c.optString("_id").equals(id) && inTime(f, d.optLong("date")) && r.has(d.optString("type")))
                add(r.getJSONObject(d.optString("type")), Math.abs(num(d, "sum")));
        }
        for (JSONObject o : co.c("orders").values()) {
            JSONObject c = o.optJSONObject("contragent");
            if (done(o) && c != null && c.optString("_id").equals(id) && inTime(f, o.optLong("date")) && r.has(o.optString("type")))
                add(r.getJSONObject(o.optString("type")), Math.abs(num(o, "sum")));
        }
        return r;
    }

    static void add(JSONObject cs, double sum) throws Exception { cs.put("count", cs.optInt("count") + 1).put("sum", num(cs, "sum") + sum); }

    static JSONObject stockSummary(StubServer.Co co) throws Exception {
        Map<String, Map<String, Double>> stock = replay(co, Long.MAX_VALUE, null);
        JSONObject out = new JSONObject();
        for (JSONObject st : co.live("stores")) if (!isAccount(st))
            out.put(st.getString("_id"), new JSONObject().put("count", 0).put("cost", 0).put("price", 0).put("store_prices", 0));
        for (Map.Entry<String, Map<String, Double>> e : stock.entrySet()) {
            JSONObject p = co.c("catalog").get(e.getKey());
            if (p == null || p.optBoolean("deleted")) continue;
            for (Map.Entry<String, Double> s : e.getValue().entrySet()) {
                JSONObject o = out.optJSONObject(s.getKey());
                if (o == null) continue;
                double q = s.getValue(), sp = p.optJSONObject("store_prices") != null ? p.getJSONObject("store_prices").optDouble(s.getKey(), num(p, "price")) : num(p, "price");
                o.put("count", num(o, "count") + q).put("cost", num(o, "cost") + q * num(p, "cost"))
                        .put("price", num(o, "price") + q * num(p, "price")).put("store_prices", num(o, "store_prices") + q * sp);
            }
        }
        return out;
    }

    static int expired(StubServer.Co co, long now) throws Exception {
        int n = 0;
        for (JSONObject p : co.live("catalog")) if (!p.isNull("expiration_date") && p.optLong("expiration_date", 0) > 0 && sec(p.optLong("expiration_date")) <= now) n++;
        return n;
    }

    static int belowMin(StubServer.Co co) throws Exception {
        Map<String, Map<String, Double>> stock = replay(co, Long.MAX_VALUE, null);
        int n = 0;
        for (JSONObject p : co.live("catalog")) if (!p.isNull("min_qty") && p.has("min_qty") && total(stock, p.getString("_id")) <= num(p, "min_qty")) n++;
        return n;
    }
}
