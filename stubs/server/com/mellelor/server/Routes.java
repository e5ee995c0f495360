// Part of the stand-in for the app's backend server (a third-party server that can't be had here): the route table.
// Paths follow the client's wire format; `*` is one path segment. Specific routes come before the generic collections.
package com.mellelor.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.*;

import static com.mellelor.server.StubServer.*;

final class Routes {
    /** Collections served by the generic entity routes. Accounts live in `stores` (type ≠ "stores"); /accounts lists both. */
    static final String COLLS = "(catalog|clients|suppliers|stores|registers|taxes|shifts|sources)";

    static void install(StubServer s) throws Exception {
        // ---- open: auth, fixed lists, files, PDFs, billing pages, analytics
        s.on("POST", "/signup", NONE, s::signUp);
        s.on("POST", "/login", NONE, r -> s.profile(s.checkLogin(r)));
        s.on("POST", "/restore", NONE, r -> s.users.containsKey(r.p("email", "").trim().toLowerCase(Locale.ROOT)) ? ok(new JSONObject()) : new JSONObject().put("status", false));
        s.on("POST", "/promo", NONE, r -> s.promoCodes.contains(r.p("promo_code", "")) ? ok(new JSONObject()) : null); // unknown: 404
        s.on("GET", "/location", NONE, r -> new JSONObject().put("location", new JSONObject().put("country", new JSONObject().put("code", "US")))
                .put("currency", new JSONObject().put("code", "USD")));
        s.on("GET", "/timezones", NONE, r -> Static.timezones().toString());
        s.on("GET", "/countries", NONE, r -> Static.countries().toString());
        s.on("GET", "/currencies", NONE, r -> Static.currencies().toString());
        s.on("GET", "/files/*", NONE, r -> s.files.containsKey(r.g.get(0)) ? new Bin(mime(r.g.get(0)), s.files.get(r.g.get(0))) : null);
        s.on("GET", "/template/print/*/*/*", NONE, r -> {
            Co co = s.cos.get(r.g.get(1));
            JSONObject d = co == null ? null : co.c("docs").get(r.g.get(0));
            return d == null ? null : new Bin("application/pdf", Static.pdf(Static.docText(d)));
        });
        s.on("GET", "/print/bso/invoice/*", NONE, r -> {
            Co co = s.cos.get(r.p("company", ""));
            JSONObject o = co == null ? null : co.c("orders").get(r.g.get(0).replaceAll("\\.pdf$", ""));
            return o == null ? null : new Bin("application/pdf", Static.pdf(List.of("Invoice No " + o.optString("number"),
                    "to: " + (o.optJSONObject("contragent") != null ? o.getJSONObject("contragent").optString("name") : ""),
                    o.optString("base"), "Sum: " + Static.n(Ledger.num(o, "sum")))));
        });
        s.on("POST", "/labels/print", NONE, r -> new Bin("application/pdf", Static.pdf(Static.labelText(r.b))));
        s.on("GET", "/billing", NONE, r -> new Bin("text/html; charset=utf-8", "<html><body>Payment is not available: the account stays on trial.</body></html>".getBytes(StandardCharsets.UTF_8)));
        s.on("GET", "/gift", NONE, r -> new Bin("text/html; charset=utf-8", "<html><body>No gifts.</body></html>".getBytes(StandardCharsets.UTF_8)));
        s.on("POST", "/events", NONE, r -> ok(new JSONObject()));

        // ---- token, usable after the trial: profile and billing state
        s.on("GET", "/profile", AUTH, r -> s.profile(r.user));
        s.on("PUT", "/profile", AUTH, s::updateProfile);
        s.on("POST", "/profile/delete", AUTH, s::deleteProfile);
        s.on("POST", "/qr_auth", AUTH, r -> ok(new JSONObject()));
        s.on("GET", "/taxes", AUTH, r -> ok(new JSONArray(r.co.live("taxes"))));
        s.on("GET", "/sources", AUTH, r -> ok(new JSONArray(r.co.live("sources"))));

        // ---- token + trial not ended
        s.on("PUT", "/company", PAID, r -> company(s, r, r.b));
        s.on("PUT", "/company/settings", PAID, r -> company(s, r, r.b));
        s.on("GET", "/get_started", PAID, r -> {
            JSONObject docs = new JSONObject();
            for (String t : Static.DOC_KINDS) docs.put(t, Ledger.searchDocs(r.co, new JSONObject().put("type", t)).size());
            return ok(new JSONObject().put("catalog", r.co.live("catalog").size()).put("docs", docs));
        });
        s.on("GET", "/notifications", PAID, r -> ok(new JSONArray(r.co.log)));
        s.on("GET", "/label_templates", PAID, r -> ok(Static.labelTemplates()));
        s.on("POST", "/upload", PAID, r -> {
            String name = s.newId() + ext(r.raw);
            s.files.put(name, r.raw);
            return new JSONObject().put("status", true).put("url", "https://" + r.h.getFirst("Host") + "/files/" + name);
        });
        s.on("POST", "/suggest/party", PAID, r -> Static.suggestParty(s.cos.values(), r.p("query", "")));
        s.on("POST", "/suggest/bank", PAID, r -> Static.suggestBank(s.cos.values(), r.p("query", "")));
        s.on("GET", "/suggest/iplocate", PAID, r -> new JSONObject().put("location", new JSONObject().put("data", new JSONObject()
                .put("country", r.co.settings.getJSONObject("company").optString("country").replace("country_", "")))));
        s.on("GET", "/barcode/*", PAID, r -> Static.barcode(s.cos.values(), r.g.get(0)));

        // recycle bin
        s.on("GET", "/" + COLLS + "/deleted", PAID, r -> {
            JSONObject f = new JSONObject().put("start", r.l("start", 0)).put("end", r.l("end", Long.MAX_VALUE));
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : r.co.c(r.g.get(0)).values()) if (o.optBoolean("deleted") && Ledger.inTime(f, o.optLong("updated")) && !(r.g.get(0).equals("stores") && Ledger.isAccount(o))) l.add(0, o);
            return page(l, r.skip(), r.limit());
        });

        // products
        s.on("GET", "/catalog/actual_code", PAID, r -> ok(new JSONObject().put("lastCode", Long.parseLong(nextCode(r.co)))));
        s.on("GET", "/catalog", PAID, r -> {
            Map<String, Map<String, Double>> st = Ledger.replay(r.co, Long.MAX_VALUE, null);
            Map<String, Long> moved = Ledger.moved(r.co);
            long since = r.l("since", -1);
            List<JSONObject> l = new ArrayList<>();
            // a product counts as updated when a document moved its stock; stamps are seconds, so `since` itself is included
            for (JSONObject p : r.co.c("catalog").values()) {
                long updated = Math.max(p.optLong("updated"), moved.getOrDefault(p.getString("_id"), 0L));
                if (since < 0 ? !p.optBoolean("deleted") : updated >= since) l.add(Ledger.withStock(p, st).put("updated", updated));
            }
            if (since >= 0) l.sort(Comparator.comparingLong(p -> p.optLong("updated")));
            return page(l, r.skip(), r.limit());
        });
        s.on("GET", "/catalog/expired", PAID, r -> ok(new JSONObject().put("count", Ledger.expired(r.co, s.now()))));
        s.on("GET", "/catalog/min_qty", PAID, r -> ok(new JSONObject().put("count", Ledger.belowMin(r.co))));
        s.on("GET", "/catalog/*", PAID, r -> ok(Ledger.withStock(s.get(r, "catalog", r.g.get(0)), Ledger.replay(r.co, Long.MAX_VALUE, null))));
        s.on("POST", "/catalog", PAID, r -> {
            JSONArray out = new JSONArray();
            for (JSONObject p : items(r)) out.put(idOf(s.put(r, "catalog", p)));
            return ok(out);
        });
        s.on("PUT", "/catalog/*", PAID, r -> {
            s.get(r, "catalog", r.g.get(0));
            return ok(new JSONArray().put(idOf(s.put(r, "catalog", r.b.put("_id", r.g.get(0))))));
        });

        // documents
        s.on("POST", "/docs/search", PAID, r -> page(Ledger.searchDocs(r.co, r.filter()), r.skip(), r.limit()));
        s.on("GET", "/docs/by_product/*", PAID, r -> page(Ledger.movesOf(r.co, r.g.get(0)), r.skip(), r.limit() > 0 ? r.limit() : 10));
        s.on("GET", "/docs/single/*", PAID, r -> ok(new JSONArray().put(s.get(r, "docs", r.g.get(0)))));
        s.on("POST", "/docs/*", PAID, r -> ok(idOf(Ledger.saveDoc(s, r, r.g.get(0), "", r.b))));
        s.on("PUT", "/docs/*/*", PAID, r -> ok(idOf(Ledger.saveDoc(s, r, r.g.get(0), r.g.get(1), r.b))));
        s.on("DELETE", "/docs/*/*", PAID, r -> ok(idOf(s.remove(r, "docs", r.g.get(1)))));

        // money
        s.on("POST", "/orders/search", PAID, r -> page(Ledger.searchOrders(r.co, r.filter()), r.skip(), r.limit()));
        s.on("GET", "/orders/total", PAID, r -> {
            JSONObject f = new JSONObject().put("start", r.l("start", 0)).put("end", r.l("end", Long.MAX_VALUE));
            double[] t = new double[2];
            for (JSONObject o : r.co.c("orders").values())
                if (Ledger.done(o) && Ledger.inTime(f, o.optLong("date"))) t[o.optString("type").equals("debit") ? 0 : 1] += Math.abs(Ledger.num(o, "sum"));
            return ok(new JSONArray().put(new JSONObject().put("_id", "debit").put("total", t[0])).put(new JSONObject().put("_id", "credit").put("total", t[1])));
        });
        s.on("POST", "/orders(?:/bulk)?", PAID, r -> {
            JSONArray out = new JSONArray();
            for (JSONObject o : items(r)) out.put(idOf(Ledger.saveOrder(s, r, "", o)));
            return ok(out);
        });
        s.on("PUT", "/orders/*", PAID, r -> ok(idOf(Ledger.saveOrder(s, r, r.g.get(0), r.b))));
        s.on("DELETE", "/orders/*", PAID, r -> {
            JSONObject o = s.remove(r, "orders", r.g.get(0));
            Ledger.settle(r.co, r.co.c("docs").get(o.optString("doc_id")));
            return ok(idOf(o));
        });
        s.on("POST", "/sources", PAID, r -> {
            int id = r.b.optInt("id", 0);
            for (JSONObject o : r.co.live("sources")) if (o.optInt("id") == id) return ok(idOf(s.put(r, "sources", r.b.put("_id", o.getString("_id")))));
            if (id == 0) r.b.put("id", (r.b.optString("type").equals("credit") ? 2000 : 1000) + r.co.next("source"));
            return ok(idOf(s.put(r, "sources", r.b)));
        });
        // every place that holds money: the accounts, and the stores (a sale's payment goes to its store); a store keeps
        // its type `stores`, which the app reads as an account of no kind; /stores still lists it as a store
        s.on("GET", "/accounts", PAID, r -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : r.co.live("stores"))
                out.put(new JSONObject(a.toString()).put("balance", Ledger.balance(r.co, a.getString("_id"), Long.MAX_VALUE)));
            return ok(out);
        });
        s.on("GET", "/accounts/([^/]{0,})/history", PAID, r -> ok(Ledger.history(r.co, r.g.get(0), Ledger.sec(r.l("start", 0)), Ledger.sec(r.l("end", Long.MAX_VALUE / 1001))))); // empty id: an account not saved yet
        s.on("POST", "/reports/finance/?([^/]{0,})", PAID, r -> ok(Ledger.finance(r.co, r.g.get(0), r.array("periods")))); // empty id: all accounts (the report's total page)

        // stores, stock, statistics
        s.on("GET", "/stores", PAID, r -> {
            List<JSONObject> l = new ArrayList<>();
            Object access = r.co.c("staff").get(r.user.getString("_id")).opt("stores"); // the stores a staff member is given (none: all)
            for (JSONObject st : r.co.live("stores")) if (!Ledger.isAccount(st) && Ledger.in(access, st.getString("_id"))) l.add(st);
            return page(l, r.skip(), r.limit());
        });
        s.on("GET", "/stock", PAID, r -> ok(Ledger.stockSummary(r.co)));
        s.on("GET", "/(?:clients|suppliers)/([^/]{0,})/statistic", PAID, r -> ok(Ledger.cntrStat(r.co, r.g.get(0), r.l("start", 0), r.l("end", Long.MAX_VALUE)))); // empty id: not saved yet

        // staff
        s.on("GET", "/staff", PAID, r -> ok(new JSONArray(r.co.live("staff"))));
        s.on("POST", "/staff", PAID, s::createStaff);
        s.on("PUT", "/staff/*", PAID, s::updateStaff);

        // shifts
        s.on("POST", "/shifts/search", PAID, r -> {
            JSONObject f = r.filter();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject sh : Ledger.byDate(r.co.live("shifts")))
                if (Ledger.inTime(f, sh.optLong("open")) && Ledger.in(f.opt("_register"), sh.optString("_register")) && Ledger.in(f.opt("_user"), sh.optString("_user"))
                        && Ledger.in(f.opt("_store"), sh.optString("_store")) && !(f.has("closed") && f.isNull("closed") && !sh.isNull("closed") && sh.has("closed")))
                    l.add(0, Ledger.shiftView(r.co, sh));
            return page(l, r.skip(), r.limit());
        });
        s.on("GET", "/shifts/*/products", PAID, r -> ok(Reports.shiftProducts(r.co, r.g.get(0))));

        // registers, each with the money it holds
        s.on("GET", "/registers", PAID, r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject g : r.co.live("registers")) l.add(Ledger.withMoney(r.co, g));
            return page(l, r.skip(), r.limit());
        });
        s.on("GET", "/registers/*", PAID, r -> ok(Ledger.withMoney(r.co, s.get(r, "registers", r.g.get(0)))));

        // reports
        s.on("POST", "/reports/period", PAID, r -> page(Reports.periods(r.co, r.filter()), r.skip(), r.limit()));
        s.on("POST", "/reports/products", PAID, r -> page(Reports.products(r.co, r.filter()), r.skip(), r.limit()));
        s.on("POST", "/reports/group_products", PAID, r -> page(Reports.groupProducts(r.co, r.filter()), r.skip(), r.limit()));
        s.on("POST", "/reports/staff", PAID, r -> page(Reports.staff(r.co, r.filter()), r.skip(), r.limit()));
        s.on("POST", "/reports/contragents", PAID, r -> page(Reports.counterparties(r.co, r.filter()), r.skip(), r.limit()));
        s.on("POST", "/reports/movement", PAID, r -> page(Reports.movement(r.co, r.filter()), r.skip(), r.limit()));

        // generic collections
        s.on("GET", "/" + COLLS, PAID, r -> page(r.co.live(r.g.get(0)), r.skip(), r.limit()));
        s.on("GET", "/" + COLLS + "/*", PAID, r -> ok(s.get(r, r.g.get(0), r.g.get(1))));
        s.on("POST", "/" + COLLS, PAID, r -> {
            JSONObject last = null;
            for (JSONObject o : items(r)) last = s.put(r, r.g.get(0), o);
            return ok(last == null ? new JSONObject() : idOf(last));
        });
        s.on("POST", "/" + COLLS + "/bulk", PAID, r -> {
            JSONArray out = new JSONArray();
            for (JSONObject o : items(r)) out.put(idOf(s.put(r, r.g.get(0), o)));
            return ok(out);
        });
        s.on("PUT", "/" + COLLS + "/*", PAID, r -> {
            s.get(r, r.g.get(0), r.g.get(1));
            return ok(idOf(s.put(r, r.g.get(0), r.b.put("_id", r.g.get(1)))));
        });
        s.on("DELETE", "/" + COLLS + "/*", PAID, r -> ok(idOf(s.remove(r, r.g.get(0), r.g.get(1)))));
    }

    /** The body's entities: a JSON array, or one object. */
    static List<JSONObject> items(Rq r) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        if (r.arr != null) for (int i = 0; i < r.arr.length(); i++) l.add(r.arr.getJSONObject(i));
        else l.add(r.b);
        return l;
    }

    /** Company data and settings: merged into settings.company (bank_details etc. replace). */
    static JSONObject company(StubServer s, Rq r, JSONObject in) throws Exception {
        JSONObject c = r.co.settings.getJSONObject("company");
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("bonus_program")) r.co.settings.put(k, in.get(k));
            else if (!k.equals("_id")) c.put(k, in.get(k));
        }
        if (in.has("currency_iso")) c.put("currency", Static.symbol(in.getString("currency_iso")));
        return ok(new JSONObject().put("_id", r.co.id));
    }

    static String ext(byte[] b) throws Exception {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return ".png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return ".jpg";
        return ".bin";
    }

    static String mime(String name) throws Exception {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }
}
