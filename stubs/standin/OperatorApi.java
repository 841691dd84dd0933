/*
 * Stand-in service: the vendor hosts the JAD and the code name. update.vendor.example (UpdatePath)
 * answers 302 with Location when the data file's version is newer than the "revision" asked
 * about, else 200; data.vendor.example (dataURL) records each data report; cell.vendor.example
 * turns "cell=r,mcc,mnc,lac,{id}" into "cell=id,lat,lon,accuracy" and "lat=..;lon=.." into
 * "city=..;countryname=..", from the data file's cells.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Store.Cell;

final class OperatorApi {
    private final Store store;

    OperatorApi(Store store) {
        this.store = store;
    }

    Reply handle(Request r) {
        synchronized (store) {
            if (r.host.equals("update.vendor.example")) {
                String asked = r.param("revision");
                if (store.newestVersion != null && asked != null && compare(store.newestVersion, asked) > 0) {
                    return Reply.redirect(store.updateUrl);
                }
                return Reply.text(200, "text/plain", "");
            }
            if (r.host.equals("data.vendor.example")) {
                store.reports.add(new LinkedHashMap<String, String>(r.params));
                return Reply.text(200, "text/plain", "OK");
            }
            if (r.host.equals("cell.vendor.example") && r.method.equals("POST")) {
                Map<String, String> f = new LinkedHashMap<String, String>();
                for (String pair : r.text().split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        f.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
                if (f.containsKey("cell")) {
                    String[] c = f.get("cell").replace("{", "").replace("}", "").split(",");
                    Cell exact = null;
                    Cell sameArea = null;
                    for (Cell cell : store.cells) {
                        if (c.length == 5 && cell.mcc.equals(c[1]) && cell.mnc.equals(c[2]) && cell.lac.equals(c[3])) {
                            if (cell.cellId.equals(c[4])) {
                                exact = cell;
                            } else if (sameArea == null) {
                                sameArea = cell;
                            }
                        }
                    }
                    Cell found = exact != null ? exact : "true".equals(f.get("lacfallback")) ? sameArea : null;
                    if (found != null) {
                        return Reply.text(200, "text/plain", "cell=" + found.cellId + "," + found.lat + "," + found.lon
                                + "," + (found == exact ? 500 : 3000));
                    }
                } else if (f.containsKey("lat") && f.containsKey("lon")) {
                    try {
                        double lat = Double.parseDouble(f.get("lat"));
                        double lon = Double.parseDouble(f.get("lon"));
                        Cell nearest = null;
                        for (Cell cell : store.cells) {
                            if (nearest == null || Math.hypot(cell.lat - lat, cell.lon - lon)
                                    < Math.hypot(nearest.lat - lat, nearest.lon - lon)) {
                                nearest = cell;
                            }
                        }
                        if (nearest != null && Math.hypot(nearest.lat - lat, nearest.lon - lon) < 1) {
                            return Reply.text(200, "text/plain", "city=" + nearest.city + ";countryname=" + nearest.country);
                        }
                    } catch (NumberFormatException e) {
                        // answered as not found below
                    }
                }
                return Reply.text(200, "text/plain", "error=not found");
            }
            return Reply.text(404, "text/plain", "not found");
        }
    }

    /** Compares dotted version numbers: 1.10.0 is newer than 1.9. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
