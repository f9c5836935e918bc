/*
 * Exposes makeApiCall to JavaScript, which uploads one byte range of a local file with an HTTP
 * PUT. It reads the range synchronously, then enqueues the request on the module's shared OkHttp
 * client. OkHttp runs the callbacks on a background thread, and they settle the promise on the
 * main thread through the RNApiCallActivity handler. A failure in reading the config or the file
 * rejects the promise before any request is sent.
 */
package com.calviro.RNApiCallManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RNApiCallManager extends ReactContextBaseJavaModule {

    /**
     * One client serves every call from this module, so successive chunk uploads can reuse
     * connections.
     */
    private OkHttpClient client = new OkHttpClient();

    RNApiCallManager(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void makeApiCall(ReadableMap callConfig, Promise promise) {
        try {
            String destinationUrl = callConfig.getString("destination_url");
            String audioFileUri = callConfig.getString("file_uri");
            Integer startByte = callConfig.getInt("start_byte");
            Integer endByte = callConfig.getInt("end_byte");
            ReadableMap requestHeaders = callConfig.getMap("headers");
            String contentRangeHeader = requestHeaders.getString("Content-Range");
            String contentTypeHeader = requestHeaders.getString("Content-Type");

            if (startByte > endByte) {
                throw new Exception("Start byte was larger than end byte.");
            }

            // The end byte is exclusive: start 0 and end 1000 read offsets 0–999, 1000 bytes, and
            // equal values send an empty body.
            byte[] bytes = new byte[endByte - startByte];
            RandomAccessFile reader = new RandomAccessFile(audioFileUri, "r");
            try {
                reader.seek(startByte);
                // readFully throws EOFException if the file ends before the end byte, which
                // rejects the promise.
                reader.readFully(bytes);
            } finally {
                reader.close();
            }

            MediaType filetype = MediaType.parse(".3gp");
            RequestBody requestBody = RequestBody.create(filetype, bytes);
            // Content-Range and Content-Type are passed through from the caller's headers map as
            // given.
            Request request = new Request.Builder().url(destinationUrl).addHeader("Content-Range", contentRangeHeader).addHeader("Content-Type", contentTypeHeader).put(requestBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // The rejection is posted to the main thread because this callback runs on an
                    // OkHttp worker thread.
                    RNApiCallActivity.runOnUi(() -> promise.reject(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Headers headers = response.headers();
                    int status = response.code();
                    // Only the status and headers are used; closing the body frees the connection
                    response.close();
                    Integer lastByteSuccess = -1;
                    // For a 308 the Range header is split at its first '-' and the right side is
                    // parsed: "bytes=0-524287" gives 524287. Any other status leaves -1.
                    if (status == 308) {
                        String rangeSuccessHeader = headers.get("Range");
                        // A 308 without a Range header means no bytes were stored yet
                        if (rangeSuccessHeader != null) {
                            String[] lastByteRangeSuccessArr = rangeSuccessHeader.split("-", 2);
                            Integer lastByteRange = Integer.valueOf(lastByteRangeSuccessArr[1]);

                            // A reported -1 is treated like a missing range, so lastByteSuccess
                            // stays -1.
                            if (lastByteRange != -1) {
                                lastByteSuccess = lastByteRange;
                            }
                        }
                    }

                    WritableMap resolveMap = new WritableNativeMap();

                    resolveMap.putInt("status", status);
                    resolveMap.putInt("lastByteSuccess", lastByteSuccess);

                    RNApiCallActivity.runOnUi(() -> promise.resolve(resolveMap));
                }
            });
        } catch (Exception ex) {
            // Errors raised before the request is enqueued reject on the calling thread, not
            // through the UI handler.
            promise.reject(ex);
        }
    }

    @Override
    public String getName() {
        return "RNApiCallManager";
    }
}
