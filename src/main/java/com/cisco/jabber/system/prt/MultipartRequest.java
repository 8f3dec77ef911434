/*
 * Builds a multipart/form-data body in memory for Volley. getBodyContentType announces the
 * boundary, and getBody writes one part per form field, then one per file, then the closing
 * delimiter. The listener receives the untouched NetworkResponse.
 */
package com.cisco.jabber.system.prt;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A Volley request that posts form fields and files as multipart/form-data. The listener gets
 * the raw network response.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    private static final String LINE_END = "\r\n";

    /**
     * A fresh random boundary per request; the same value must appear in the Content-Type header
     * and in every delimiter of the body.
     */
    private final String boundary = "----" + UUID.randomUUID();
    private final Map<String, String> params;
    private final Map<String, FilePart> files;
    private final Response.Listener<NetworkResponse> listener;

    /**
     * Either map may be null, which just leaves out that kind of part.
     */
    public MultipartRequest(int method, String url, Map<String, String> params, Map<String, FilePart> files,
                            Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.files = files;
        this.listener = listener;
    }

    /** A map holding one entry. */
    public static <T> Map<String, T> createParamMap(String key, T value) {
        Map<String, T> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Each file is read whole into this buffer, so memory use grows with the files' size. With
        // params {"a":"b"}, no files and boundary B, the body is --B CRLF, then
        // Content-Disposition: form-data; name="a" CRLF, then CRLF, then b CRLF, then --B-- CRLF.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(out, "--" + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, LINE_END);
                    // A null value is sent as an empty field.
                    write(out, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            if (files != null) {
                for (Map.Entry<String, FilePart> entry : files.entrySet()) {
                    FilePart part = entry.getValue();
                    write(out, "--" + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + part.getFile().getName() + "\"" + LINE_END);
                    write(out, "Content-Type: application/octet-stream" + LINE_END);
                    write(out, LINE_END);
                    try (InputStream in = new FileInputStream(part.getFile())) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // The CRLF after the file's bytes separates them from the next delimiter.
                    write(out, LINE_END);
                }
            }
            write(out, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // getBody may throw only AuthFailureError, so a read failure is wrapped in it.
            throw new AuthFailureError("cannot read the file to upload", e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The raw response passes through unchanged; parseCacheHeaders derives the cache entry
        // from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // With a null listener the response is dropped silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
