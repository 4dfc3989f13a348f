/*
 * Static helpers for building request URLs and request values. addUrlParameters copies a base URL,
 * adds "?" and hands each map entry to addUrlParameter, which encodes name and value as UTF-8 and
 * puts "&" before every pair after the first. A boolean overload appends one more pair,
 * getValidValue maps a client id to a path segment, and getCountryISOCode turns the device's
 * country property into a three-letter code.
 */
package com.samsung.knox.bnr.auth.util;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class UriTool {

    private final static String TAG = UriTool.class.getSimpleName();

    /**
     * Returns the same builder it was given. The pair is concatenated in full before append, so an
     * encoding failure leaves url unchanged and is only logged. A null name or value makes
     * URLEncoder.encode throw, and the exception is rethrown after logging.
     */
    public static StringBuilder addUrlParameter(StringBuilder url, String name, String value, boolean first_parameter) {
        LOG.d(TAG, "addUrlParameter - key : " + name + ", value : " + value);
        try {
            if (first_parameter) {
                url.append(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
            } else {
                url.append("&" + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            LOG.e(TAG, "UnsupportedEncodingException : addUrlParameter - key : " + name, ex);
        } catch (NullPointerException ne) {
            LOG.e(TAG, "NullPointerException : addUrlParameter - key : " + name, ne);
            throw ne;
        }
        return url;
    }

    /**
     * Always prefixes "&", so it must follow at least one pair. The boolean is written as true or
     * false without encoding.
     */
    public static StringBuilder addUrlParameter(StringBuilder url, String name, boolean value) {
        LOG.d(TAG, "addUrlParameter - key : " + name + ", value : " + value);
        try {
            url.append("&" + URLEncoder.encode(name, "UTF-8") + "=" + value);
        } catch (UnsupportedEncodingException ex) {
            LOG.e(TAG, "UnsupportedEncodingException : addUrlParameter - key : " + name, ex);
        } catch (NullPointerException ne) {
            LOG.e(TAG, "NullPointerException : addUrlParameter - key : " + name, ne);
            throw ne;
        }
        return url;
    }

    public static String addUrlParameters(String url, Map<String, String> parameters) {
        StringBuilder url_builder = new StringBuilder();
        url_builder.append(url);

        boolean first_parameter = true;

        // A null map leaves the URL as given, while an empty map still adds a bare "?". Entries
        // a=1 and b=2 give url?a=1&b=2, in the map's iteration order.
        if (parameters != null) {
            url_builder.append("?");
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                url_builder = addUrlParameter(url_builder, entry.getKey(), entry.getValue(), first_parameter);
                first_parameter = false;
            }
        }

        return url_builder.toString();
    }

    /**
     * Three fixed ids each get their own segment, and any other id falls through to knox/. A null
     * cid throws.
     */
    public static String getValidValue(String cid) {
        if (cid.equals("ES8ZMw4yQs")) {
            return "secure_app/";
        } else if (cid.equals("QDY60wFYYn")) {
            return "knox_app/";
        } else if (cid.equals("sGanX5w6uw")) {
            return "secure/";
        } else {
            return "knox/";
        }
    }

    /**
     * Returns an empty string when the property is null, ZZZ when it is empty or FAIL, and
     * otherwise the ISO 3166 three-letter code, e.g. US gives USA.
     */
    public static String getCountryISOCode() {
        String iso3Country = "";
        String country = ReflectionUtil.getSystemProperty("ro.csc.countryiso_code");
        if (country != null) {
            if (country.isEmpty()
                    || "FAIL".equals(country)) {
                iso3Country = "ZZZ";
            } else {
                final Locale loc = new Locale("", country);
                iso3Country = loc.getISO3Country();
            }
            LOG.f(TAG, "country :" + country + " iso3Country :" + iso3Country);
        } else {
            LOG.f(TAG, "country is null");
        }
        return iso3Country;
    }
}
