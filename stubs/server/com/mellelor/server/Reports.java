// Part of the stand-in for the app's backend server (a third-party server that can't be had here):
// reports computed from the stored posted documents (by period, product/group, staff, counterparty, movement, shift).
package com.mellelor.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.WeekFields;
import java.util.*;

import static com.mellelor.server.Ledger.*;

final class Reports {
    /** One line of a posted sale or return in the filter; qty/sum/cost are positive. */
    record Line(JSONObject doc, JSONObject product, String type, double qty, double sum, double cost, double discount) { }

    static boolean any(String v) throws Exception { return v != null && !v.isEmpty() && !v.equals("0") && !v.equals("null"); }

    static List<Line> lines(StubServer.Co co, JSONObject f) throws Exception {
        List<Line> out = new ArrayList<>();
        String store = f.optString("store_id"), user = f.optString("user_id"), client = f.optString("client_id"),
                supplier = f.optString("supplier"), group = f.optString("id_group");
        for (JSONObject d : byDate(co.c("docs").values())) {
            String t = d.optString("type");
            if (!posted(d) || !(t.equals("sales") || t.equals("return_sales")) || !inTime(f, d.optLong("date"))) continue;
            JSONObject cp = counterparty(d);
            if (any(store) && !store.equals(Ledger.store(d)) || any(user) && !user.equals(d.optString("_user"))
                    || any(client) && (cp == null || !client.equals(cp.optString("_id")))) continue;
            JSONArray ls = d.optJSONArray("products");
            for (int i = 0; ls != null && i < ls.length(); i++) {
                JSONObject ln = ls.getJSONObject(i), lp = ln.optJSONObject("product") != null ? ln.getJSONObject("product") : new JSONObject();
                if (!lp.optString("id_parent", "").isEmpty()) continue;
                JSONObject p = co.c("catalog").get(ln.optString("_id"));
                p = p != null ? p : new JSONObject(lp.toString()).put("_id", ln.optString("_id"));
                if (any(supplier) && !supplier.equals(p.optString("supplier")) || "set".equals(f.optString("type")) && !p.optString("type").equals("set")) continue;
                if (any(group) && child(co, p, group) == null) continue;
                double q = Math.abs(num(ln, "qty")), sum = ln.has("sum") ? Math.abs(num(ln, "sum")) : q * num(ln, "price") - num(ln, "discount_sum");
                double unitCost = ln.optJSONObject("prices") != null && ln.getJSONObject("prices").has("cost") ? num(ln.getJSONObject("prices"), "cost") : num(p, "cost");
                out.add(new Line(d, p, t, q, sum, unitCost * q, num(ln, "discount_sum")));
            }
        }
        return out;
    }

    /** The group or product standing directly in `group` ("0": the root) on the way up from p, or null when p is not under it. */
    static JSONObject child(StubServer.Co co, JSONObject p, String group) throws Exception {
        for (int i = 0; p != null && i < 100; i++) {
            String up = p.optString("id_group", "0");
            if (up.equals(group) || !any(up) && !any(group)) return p;
            p = co.c("catalog").get(up);
        }
        return null;
    }

    static ZoneOffset zone(StubServer.Co co) throws Exception {
        long tz = co.settings.getJSONObject("company").optLong("timezone", 0);
        return ZoneOffset.ofTotalSeconds((int) Math.max(-18 * 3600, Math.min(18 * 3600, tz)));
    }

    /** A period in the company's time zone. Weeks are those of the company's country (its first day of the week and
     *  first week of the year, the year being the week's own), as the app's calendar there reads {year, week} back. */
    static JSONObject periodKey(long t, String group, StubServer.Co co) throws Exception {
        LocalDate d = Instant.ofEpochSecond(sec(t)).atOffset(zone(co)).toLocalDate();
        if (group.equals("week")) {
            String country = co.settings.getJSONObject("company").optString("country");
            WeekFields w = WeekFields.of(new Locale("", country.substring(country.indexOf('_') + 1)));
            return new JSONObject().put("year", d.get(w.weekBasedYear())).put("week", d.get(w.weekOfWeekBasedYear()));
        }
        JSONObject k = new JSONObject().put("year", d.getYear()).put("month", d.getMonthValue());
        return group.equals("month") ? k : k.put("day", d.getDayOfMonth());
    }

    static JSONObject counts() throws Exception {
        return new JSONObject().put("sales", new JSONObject().put("count", 0).put("cost", 0).put("sum", 0))
                .put("return_sales", new JSONObject().put("count", 0).put("cost", 0).put("sum", 0));
    }

    /** Adds a line to a row's sales/return_sales {count (documents), cost, sum}. */
    static void addLine(JSONObject row, Line l, Set<String> seen) throws Exception {
        JSONObject c = row.getJSONObject(l.type());
        if (seen.add(row.opt("_id") + "|" + l.doc().getString("_id"))) c.put("count", c.optInt("count") + 1);
        c.put("cost", num(c, "cost") + l.cost()).put("sum", num(c, "sum") + l.sum());
    }

    static JSONObject finish(JSONObject row) throws Exception {
        JSONObject s = row.getJSONObject("sales"), r = row.getJSONObject("return_sales");
        double rev = num(s, "sum") - num(r, "sum"), cost = num(s, "cost") - num(r, "cost");
        return ratios(row.put("revenue", rev).put("cost", cost).put("profit", rev - cost));
    }

    /** Margin (profit / revenue) and markup (`rent`, profit / cost) as fractions, as the app formats them. */
    static JSONObject ratios(JSONObject row) throws Exception {
        double rev = num(row, "revenue"), cost = num(row, "cost"), profit = num(row, "profit");
        return row.put("margin", rev == 0 ? 0 : profit / rev).put("rent", cost == 0 ? 0 : profit / cost);
    }

    /** Period rows {_id:{year,month,day}|{year,week}|{year,month}, cost, revenue, profit, margin, rent, sales, return_sales}. */
    static List<JSONObject> periods(StubServer.Co co, JSONObject f) throws Exception {
        String group = f.optString("group", "day");
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (Line l : lines(co, f)) {
            JSONObject k = periodKey(l.doc().optLong("date"), group, co);
            addLine(row(rows, k.toString(), () -> counts().put("_id", k)), l, seen);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows.values()) out.add(finish(r));
        return out;
    }

    /** Product (or, with category_report, category) rows: {_id: product, product, cost, count, sales, revenue, profit, margin, rent}.
     *  A category report answers the groups standing directly in id_group (the sums of all beneath them) and the products
     *  standing directly in it, named by `category`; at the root those products sum up in the uncategorised row. With
     *  no_group it answers every product beneath id_group. */
    static List<JSONObject> products(StubServer.Co co, JSONObject f) throws Exception {
        boolean byGroup = f.optBoolean("category_report"), flat = f.optBoolean("no_group");
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (Line l : lines(co, f)) {
            JSONObject p = l.product();
            if (byGroup) {
                JSONObject gp = flat ? p : child(co, p, f.optString("id_group"));
                p = gp != null && (gp != p || flat || any(f.optString("id_group"))) ? new JSONObject(gp.toString()).put("category", gp.optString("name"))
                        : new JSONObject().put("_id", "0").put("name", "").put("type", "group").put("category", "c6f7fe9489884f1e059404b77bd12fc9");
            }
            else if (co.c("catalog").containsKey(p.optString("id_group")))
                p = new JSONObject(p.toString()).put("category", co.c("catalog").get(p.optString("id_group")).optString("name"));
            JSONObject key = p;
            JSONObject row = row(rows, p.getString("_id"), () -> counts().put("_id", key).put("product", key).put("count", 0.0));
            addLine(row, l, seen);
            row.put("count", num(row, "count") + (l.type().equals("sales") ? l.qty() : -l.qty()));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows.values()) out.add(finish(r).put("sales", r.getJSONObject("sales").optInt("count")));
        out.sort(Comparator.comparingDouble((JSONObject r) -> -num(r, "revenue")));
        return out;
    }

    /** The group's products report: a summary row of all the rows first (the app skips it), then the product rows. */
    static List<JSONObject> groupProducts(StubServer.Co co, JSONObject f) throws Exception {
        List<JSONObject> rows = products(co, f);
        JSONObject total = new JSONObject().put("_id", f.optString("id_group", "0"));
        for (JSONObject r : rows)
            for (String k : new String[]{"cost", "count", "sales", "revenue", "profit"}) total.put(k, num(total, k) + num(r, k));
        rows.add(0, ratios(total));
        return rows;
    }

    /** Staff rows: {_id:userId, sales{sum,count,discount_sum,products_avg}, return_sales{sum,count,discount_sum}}. */
    static List<JSONObject> staff(StubServer.Co co, JSONObject f) throws Exception {
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        Map<String, Double> qty = new HashMap<>();
        for (Line l : lines(co, f)) {
            String u = l.doc().optString("_user");
            JSONObject row = row(rows, u, () -> counts().put("_id", u));
            addLine(row, l, seen);
            JSONObject c = row.getJSONObject(l.type());
            c.put("discount_sum", num(c, "discount_sum") + l.discount());
            if (l.type().equals("sales")) qty.merge(u, l.qty(), Double::sum);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows.values()) {
            JSONObject s = r.getJSONObject("sales");
            s.put("discount_sum", num(s, "discount_sum")).put("products_avg", s.optInt("count") == 0 ? 0 : qty.getOrDefault(r.getString("_id"), 0.0) / s.optInt("count"));
            r.getJSONObject("return_sales").put("discount_sum", num(r.getJSONObject("return_sales"), "discount_sum"));
            out.add(r);
        }
        return out;
    }

    /** Counterparty rows: {_id:{_id,name}, docs:{type:{count,sum}}, money:{debit,credit:{count,sum}}}. */
    static List<JSONObject> counterparties(StubServer.Co co, JSONObject f) throws Exception {
        String kind = f.optString("type", "clients");
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject d : byDate(co.c("docs").values())) {
            JSONObject cp = counterparty(d);
            if (posted(d) && cp != null && cp.optString("type").equals(kind) && inTime(f, d.optLong("date")))
                if (cntrRow(co, rows, cp, kind).getJSONObject("docs").has(d.optString("type")))
                    add(rows.get(cp.optString("_id")).getJSONObject("docs").getJSONObject(d.optString("type")), Math.abs(num(d, "sum")));
        }
        for (JSONObject o : byDate(co.c("orders").values())) {
            JSONObject cp = o.optJSONObject("contragent");
            if (done(o) && cp != null && co.c(kind).containsKey(cp.optString("_id")) && inTime(f, o.optLong("date")))
                if (cntrRow(co, rows, cp, kind).getJSONObject("money").has(o.optString("type")))
                    add(rows.get(cp.optString("_id")).getJSONObject("money").getJSONObject(o.optString("type")), Math.abs(num(o, "sum")));
        }
        return new ArrayList<>(rows.values());
    }

    static JSONObject cntrRow(StubServer.Co co, Map<String, JSONObject> rows, JSONObject cp, String kind) throws Exception {
        String id = cp.optString("_id");
        JSONObject stored = co.c(kind).get(id);
        return row(rows, id, () -> {
            JSONObject docs = new JSONObject(), money = new JSONObject();
            for (String t : new String[]{"sales", "purchases", "return_sales", "return_purchases"}) docs.put(t, new JSONObject().put("count", 0).put("sum", 0));
            for (String t : new String[]{"debit", "credit"}) money.put(t, new JSONObject().put("count", 0).put("sum", 0));
            return new JSONObject().put("_id", new JSONObject().put("_id", id).put("name", stored != null ? stored.optString("name") : cp.optString("name")))
                    .put("docs", docs).put("money", money);
        });
    }

    /** Movement rows: {_id: product, qty_before, qty_after, movs{in,out}, docs{sales,…,changes_in,changes_out}}. */
    static List<JSONObject> movement(StubServer.Co co, JSONObject f) throws Exception {
        long start = sec(f.optLong("start", 0)), end = f.has("end") ? sec(f.optLong("end")) : Long.MAX_VALUE;
        String store = f.optString("store_id"), user = f.optString("user_id");
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        replay(co, end == Long.MAX_VALUE ? end : end + 1, (d, ln, pid, st, delta, after) -> {
            if (any(store) && !store.equals(st)) return;
            JSONObject p = co.c("catalog").get(pid);
            JSONObject row = row(rows, pid, () -> {
                JSONObject docs = new JSONObject();
                for (String t : new String[]{"sales", "purchases", "return_sales", "return_purchases", "movements", "changes_in", "changes_out"}) docs.put(t, 0);
                return new JSONObject().put("_id", p != null ? p : new JSONObject().put("_id", pid)).put("qty_before", 0.0).put("qty_after", 0.0)
                        .put("movs", new JSONObject().put("in", 0.0).put("out", 0.0)).put("docs", docs);
            });
            row.put("qty_after", num(row, "qty_after") + delta);
            if (sec(d.optLong("date")) < start) { row.put("qty_before", num(row, "qty_before") + delta); return; }
            if (any(user) && !user.equals(d.optString("_user"))) return;
            JSONObject m = row.getJSONObject("movs"), ds = row.getJSONObject("docs");
            m.put(delta >= 0 ? "in" : "out", num(m, delta >= 0 ? "in" : "out") + Math.abs(delta));
            String t = d.optString("type");
            if (t.equals("changes")) t = delta >= 0 ? "changes_in" : "changes_out";
            if (ds.has(t)) ds.put(t, num(ds, t) + Math.abs(delta));
        });
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows.values()) if (num(r, "qty_before") != 0 || num(r, "qty_after") != 0 || num(r.getJSONObject("movs"), "in") + num(r.getJSONObject("movs"), "out") != 0) out.add(r);
        return out;
    }

    /** Shift products: {sales:[…], return_sales:[…]} of {product:{_id,name}, cost, count, operations, revenue, profit}. */
    static JSONObject shiftProducts(StubServer.Co co, String shift) throws Exception {
        JSONObject res = new JSONObject();
        for (String type : new String[]{"sales", "return_sales"}) {
            LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
            for (Line l : lines(co, new JSONObject()))
                if (l.type().equals(type) && shift.equals(l.doc().optString("_shift"))) {
                    JSONObject row = row(rows, l.product().getString("_id"), () -> new JSONObject()
                            .put("product", new JSONObject().put("_id", l.product().getString("_id")).put("name", l.product().optString("name")))
                            .put("cost", 0.0).put("count", 0.0).put("operations", 0).put("revenue", 0.0).put("profit", 0.0));
                    row.put("cost", num(row, "cost") + l.cost()).put("count", num(row, "count") + l.qty()).put("operations", row.optInt("operations") + 1)
                            .put("revenue", num(row, "revenue") + l.sum()).put("profit", num(row, "profit") + l.sum() - l.cost());
                }
            res.put(type, new JSONArray(rows.values()));
        }
        return res;
    }
}
