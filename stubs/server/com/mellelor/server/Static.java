// Part of the stand-in for the app's backend server (a third-party server that can't be had here):
// fixed lists (countries, currencies, time zones, print templates), lookups from stored data, and a plain PDF renderer.
package com.mellelor.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

final class Static {
    static final String[][] CURRENCIES = {{"USD", "US Dollar", "$"}, {"EUR", "Euro", "€"}, {"GBP", "British Pound", "£"},
            {"RUB", "Russian Ruble", "₽"}, {"UAH", "Ukrainian Hryvnia", "₴"}, {"KZT", "Kazakhstani Tenge", "₸"}, {"BYN", "Belarusian Ruble", "Br"},
            {"PLN", "Polish Zloty", "zł"}, {"TRY", "Turkish Lira", "₺"}, {"CNY", "Chinese Yuan", "¥"}, {"INR", "Indian Rupee", "₹"}};
    static final String[][] COUNTRIES = {{"US", "United States"}, {"GB", "United Kingdom"}, {"DE", "Germany"}, {"FR", "France"},
            {"RU", "Russia"}, {"UA", "Ukraine"}, {"KZ", "Kazakhstan"}, {"BY", "Belarus"}, {"PL", "Poland"}, {"TR", "Turkey"},
            {"CN", "China"}, {"IN", "India"}, {"UZ", "Uzbekistan"}, {"KG", "Kyrgyzstan"}, {"AM", "Armenia"}, {"GE", "Georgia"}};
    static final String[] DOC_KINDS = {"purchases", "sales", "movements", "return_sales", "return_purchases", "changes"};

    static String symbol(String iso) throws Exception {
        for (String[] c : CURRENCIES) if (c[0].equalsIgnoreCase(iso)) return c[2];
        return iso;
    }

    static JSONArray currencies() throws Exception {
        JSONArray a = new JSONArray();
        for (String[] c : CURRENCIES) a.put(new JSONObject().put("code", c[0]).put("name", c[1]).put("symbol_native", c[2]));
        return a;
    }

    static JSONArray countries() throws Exception {
        JSONArray a = new JSONArray();
        for (String[] c : COUNTRIES) a.put(new JSONObject().put("name", c[1]).put("value", "country_" + c[0]));
        return a;
    }

    static JSONArray timezones() throws Exception {
        JSONArray a = new JSONArray();
        for (int h = -12; h <= 14; h++)
            a.put(new JSONObject().put("offset", h * 3600).put("title", String.format("UTC%s%02d:00", h < 0 ? "-" : "+", Math.abs(h))));
        return a;
    }

    /** One default print template per document type; the PDF route renders any shape the same way. */
    static JSONArray printTemplates() throws Exception {
        JSONArray a = new JSONArray();
        for (String t : DOC_KINDS)
            a.put(new JSONObject().put("_id", "default_" + t).put("name", "Document").put("deleted", false).put("default", true)
                    .put("active", true).put("document", t).put("description", ""));
        return a;
    }

    static JSONArray labelTemplates() throws Exception {
        return new JSONArray().put(new JSONObject().put("_id", "label_plain").put("name", "Plain label").put("preview", "").put("width", 58).put("height", 40));
    }

    // ---------------------------------------------------------------- lookups answered from stored data

    /** Party suggestions (DaData shape) from the companies, suppliers and clients the server holds. */
    static JSONObject suggestParty(Collection<StubServer.Co> cos, String query) throws Exception {
        JSONArray out = new JSONArray();
        String q = query.toLowerCase(Locale.ROOT);
        for (StubServer.Co co : cos) {
            List<JSONObject> all = new ArrayList<>(co.live("suppliers"));
            for (JSONObject c : co.live("clients")) if ("company".equals(c.optString("type"))) all.add(c);
            all.add(co.settings.getJSONObject("company"));
            for (JSONObject o : all) {
                String name = o.optString("legal_name", o.optString("name", "")), inn = o.optString("tax_number", o.optString("inn", ""));
                if (q.isEmpty() || !(name.toLowerCase(Locale.ROOT).contains(q) || o.optString("name").toLowerCase(Locale.ROOT).contains(q) || inn.equals(query))) continue;
                JSONObject addr = o.optJSONObject("address");
                out.put(new JSONObject().put("value", name).put("data", new JSONObject()
                        .put("name", new JSONObject().put("full", o.optString("legal_full_name", name)).put("short", name)
                                .put("full_with_opf", o.optString("legal_full_name", name)).put("short_with_opf", name).put("latin", JSONObject.NULL))
                        .put("address", new JSONObject().put("value", addr != null ? addr.optString("legal", addr.optString("actual")) : o.optString("address", "")))
                        .put("inn", inn).put("management", new JSONObject().put("name", o.optString("head_name")).put("post", o.optString("head_position")))));
                if (out.length() >= 10) return new JSONObject().put("suggestions", out);
            }
        }
        return new JSONObject().put("suggestions", out);
    }

    /** Bank suggestions from the bank_details [{key,value}] stored with companies, suppliers and clients (keys as typed, or the
     * labels the app's bank search fills in). */
    static JSONObject suggestBank(Collection<StubServer.Co> cos, String query) throws Exception {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (StubServer.Co co : cos) {
            List<JSONObject> all = new ArrayList<>(co.live("suppliers"));
            all.addAll(co.live("clients"));
            all.add(co.settings.getJSONObject("company"));
            for (JSONObject o : all) {
                JSONArray bd = o.optJSONArray("bank_details");
                if (bd == null || q.isEmpty() || !bd.toString().toLowerCase(Locale.ROOT).contains(q)) continue;
                Map<String, String> m = new HashMap<>();
                for (int i = 0; i < bd.length(); i++) m.put(bd.getJSONObject(i).optString("key").toLowerCase(Locale.ROOT), bd.getJSONObject(i).optString("value").trim());
                String name = first(m, "bank", "bank_name", "name", "наименование"), bic = first(m, "bic", "bik", "бик");
                if (!seen.add(name + bic)) continue;
                out.put(new JSONObject().put("value", name).put("data", new JSONObject()
                        .put("name", new JSONObject().put("payment", name).put("full", name).put("short", name))
                        .put("address", new JSONObject().put("value", first(m, "bank_address", "address", "адрес"))).put("bic", bic)
                        .put("swift", first(m, "swift")).put("correspondent_account", first(m, "correspondent_account", "corr_account", "ks", "кор/сч"))
                        .put("rkc", new JSONObject().put("name", new JSONObject().put("payment", first(m, "кор/сч в"))))));
            }
        }
        return new JSONObject().put("suggestions", out);
    }

    static String first(Map<String, String> m, String... keys) throws Exception {
        for (String k : keys) if (m.containsKey(k)) return m.get(k);
        return "";
    }

    /** Barcode lookup in the catalogs the server holds: {status, name, description, categories}. */
    static JSONObject barcode(Collection<StubServer.Co> cos, String code) throws Exception {
        for (StubServer.Co co : cos)
            for (JSONObject p : co.live("catalog"))
                if (!code.isEmpty() && code.equals(p.optString("barcode")))
                    return new JSONObject().put("status", true).put("name", p.optString("name")).put("description", p.optString("description"))
                            .put("categories", p.optJSONArray("categories") != null ? p.getJSONArray("categories") : new JSONArray());
        return new JSONObject().put("status", false);
    }

    // ---------------------------------------------------------------- PDF

    static List<String> docText(JSONObject d) throws Exception {
        List<String> l = new ArrayList<>();
        l.add(d.optString("type") + " No " + d.optString("number") + "  " + Instant.ofEpochSecond(Ledger.sec(d.optLong("date"))));
        for (String side : new String[]{"from", "to"})
            if (d.optJSONObject(side) != null) l.add(side + ": " + d.getJSONObject(side).optString("name"));
        l.add("");
        JSONArray ps = d.optJSONArray("products");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject ln = ps.getJSONObject(i), p = ln.optJSONObject("product");
            if (p != null && !p.optString("id_parent", "").isEmpty()) continue;
            l.add((i + 1) + ". " + (p != null ? p.optString("name") : ln.optString("_id")) + "   " + n(Math.abs(Ledger.num(ln, "qty")))
                    + " x " + n(Ledger.num(ln, "price")) + " = " + n(Ledger.num(ln, "sum")));
        }
        l.add("");
        l.add("Total: " + n(Ledger.num(d, "sum")) + " " + d.optString("currency", ""));
        if (!d.optString("comment", "").isEmpty()) l.add(d.optString("comment"));
        return l;
    }

    static List<String> labelText(JSONObject body) throws Exception {
        List<String> l = new ArrayList<>();
        JSONArray list = body.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            for (int n = 0; n < Math.max(1, p.optInt("repeat", 1)); n++) {
                l.add(p.optString("name") + "   " + p.optString("price") + (p.optDouble("discount", 0) > 0 ? " (-" + p.optString("discount") + "%)" : ""));
                l.add("barcode " + p.optString("barcode") + "   code " + p.optString("code") + "   sku " + p.optString("sku"));
                l.add("");
            }
        }
        return l;
    }

    static String n(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    /** A small valid PDF (Helvetica, A4, 56 lines a page) showing the given lines. */
    static byte[] pdf(List<String> lines) throws Exception {
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < Math.max(1, lines.size()); i += 56) pages.add(lines.subList(Math.min(i, lines.size()), Math.min(i + 56, lines.size())));
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add(null);
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (List<String> pg : pages) {
            StringBuilder s = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n");
            for (String ln : pg) s.append('(').append(ln.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            s.append("ET");
            kids.append(objs.size() + 1).append(" 0 R ");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (objs.size() + 2) + " 0 R >>");
            objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offs = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offs.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offs) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
