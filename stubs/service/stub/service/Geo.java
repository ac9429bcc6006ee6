// A stand-in for the app's service, which can't be had; written for the tests and the start.
package stub.service;

import java.util.Comparator;
import java.util.List;

/** Positions and the city table: the twenty cities FlightAct offers, with real coordinates. */
final class Geo {
    private Geo() {}

    record Pos(double lat, double lng) {}

    record City(int id, String name, double lat, double lng) {
        Pos pos() { return new Pos(lat, lng); }

        /** "name:id:lat:lng", the form X_Geo and the find-me status carry. */
        String geo() { return name + ":" + id + ":" + lat + ":" + lng; }
    }

    static final List<City> CITIES = List.of(
            new City(1, "北京", 39.9042, 116.4074), new City(2, "上海", 31.2304, 121.4737),
            new City(3, "深圳", 22.5431, 114.0579), new City(4, "杭州", 30.2741, 120.1551),
            new City(5, "广州", 23.1291, 113.2644), new City(6, "成都", 30.5728, 104.0668),
            new City(7, "南京", 32.0603, 118.7969), new City(8, "武汉", 30.5928, 114.3055),
            new City(9, "呼和浩特", 40.8426, 111.7492), new City(10, "重庆", 29.5630, 106.5516),
            new City(11, "长沙", 28.2282, 112.9388), new City(12, "昆明", 24.8801, 102.8329),
            new City(13, "西安", 34.3416, 108.9398), new City(14, "青岛", 36.0671, 120.3826),
            new City(15, "天津", 39.3434, 117.3616), new City(16, "宁波", 29.8683, 121.5440),
            new City(17, "厦门", 24.4798, 118.0894), new City(18, "太原", 37.8706, 112.5489),
            new City(19, "大连", 38.9140, 121.6147), new City(20, "济南", 36.6512, 117.1201));

    /** Accepts an id ("1"), a name ("北京") or the pages' "name:id" pair; null if unknown. */
    static City find(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.trim();
        int colon = s.indexOf(':');
        if (colon >= 0) {
            City byId = find(s.substring(colon + 1));
            return byId != null ? byId : find(s.substring(0, colon));
        }
        for (City c : CITIES)
            if (c.name.equals(s) || String.valueOf(c.id).equals(s)) return c;
        return null;
    }

    static City nearest(Pos p) {
        return CITIES.stream().min(Comparator.comparingDouble(c -> km(p, c.pos()))).orElseThrow();
    }

    /** Great-circle distance in kilometres. */
    static double km(Pos a, Pos b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** A coordinate pair from two strings, or null when either is empty or not a number. */
    static Pos parse(String lat, String lng) {
        try {
            double a = Double.parseDouble(lat.trim()), b = Double.parseDouble(lng.trim());
            return Math.abs(a) <= 90 && Math.abs(b) <= 180 ? new Pos(a, b) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
