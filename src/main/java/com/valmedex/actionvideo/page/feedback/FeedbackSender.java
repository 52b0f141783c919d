/*
 * Posts a FormData to its URL over HttpURLConnection and reports the outcome as a SendResult. send
 * wraps sendRequest with a fresh RetryPolicy. sendRequest writes either a URL-encoded body or a
 * multipart body built by FormData.writeMultipart, then inspects the response code. A 420 answer
 * makes sendRequest sleep and call itself again through the same policy, so the retry count is
 * shared across the nested attempts. IOExceptions are caught and turned into failed results rather
 * than thrown to the caller.
 */
package com.valmedex.actionvideo.page.feedback;

import com.torletro.util.IoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

final class FeedbackSender {
    /**
     * Counter-driven retry contract: consumeRetry is called before canRetry on every 420, and
     * resend re-enters sendRequest with the same policy object.
     */
    private interface RetryPolicy {
        void consumeRetry();

        boolean canRetry();

        SendResult resend(FormData formData);
    }

    /**
     * Outcome of one send: a success flag, an optional cause, and a message holding either the
     * response body or a description of the failure.
     */
    final class SendResult {
        final Throwable error;
        final String message;
        final boolean success;

        SendResult(boolean success, Throwable error, String message) {
            this.success = success;
            this.error = error;
            this.message = message;
        }
    }

    /**
     * Each call builds a new policy starting at 3 retries; resend reuses that policy, so a 420
     * answer is retried a bounded number of times.
     */
    public final SendResult send(final FormData formData) {
        return sendRequest(formData, new RetryPolicy() {
            // Starts at 3 and is decremented before the check, so a request that gets 420 every
            // time is sent three times: 3 to 2 resends, 2 to 1 resends, 1 to 0 stops.
            private int retriesLeft = 3;

            @Override
            public final void consumeRetry() {
                this.retriesLeft--;
            }

            @Override
            public final boolean canRetry() {
                return this.retriesLeft > 0;
            }

            @Override
            public final SendResult resend(FormData formData) {
                return FeedbackSender.this.sendRequest(formData, this);
            }
        });
    }

    private SendResult sendRequest(FormData formData, RetryPolicy retryPolicy) {
        SendResult sendResult;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(formData.url).openConnection();
            httpURLConnection.setConnectTimeout(30000);
            // Sets a process-wide system property on every call, so it affects all
            // HttpURLConnection use in the process, not only this request.
            System.setProperty("http.maxConnections", "10");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            httpURLConnection.setDoOutput(true);
            DataOutputStream dataOutputStream;
            if ("application/x-www-form-urlencoded".equals(formData.contentType)) {
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String encodeParams = formData.encodeParams();
                // An UnknownHostException while opening the body stream is returned directly as a
                // failed result instead of reaching the outer catch.
                try {
                    dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return new SendResult(false, e, "Failed in getOutputStream " + formData.contentType);
                }
                try {
                    dataOutputStream.writeBytes(encodeParams);
                    dataOutputStream.flush();
                } catch (IOException e) {
                    IoUtils.closeQuietly(dataOutputStream);
                    httpURLConnection.disconnect();
                    throw e;
                }
            } else {
                // The boundary is the current time in hex wrapped in ==== on both sides. It is
                // sent in the Content-Type header so the server can split the parts.
                String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try {
                    dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return new SendResult(false, e, "Failed in getOutputStream " + formData.contentType);
                }
                try {
                    formData.writeMultipart(new PrintWriter(dataOutputStream), dataOutputStream, boundary);
                } catch (IOException e) {
                    IoUtils.closeQuietly(dataOutputStream);
                    httpURLConnection.disconnect();
                    throw e;
                }
            }
            // The body must be complete before getResponseCode, which finishes the request and
            // reads the status.
            IoUtils.closeQuietly(dataOutputStream);
            int responseCode = httpURLConnection.getResponseCode();
            String responseMessage = httpURLConnection.getResponseMessage();
            // Codes below 400, or 600 and above, take this branch. The body is read as UTF-8, its
            // lines are joined without separators, and it is returned as the message with success
            // false and no error.
            if (400 > responseCode || responseCode >= 600) {
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                StringBuilder builder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                IoUtils.closeQuietly(reader);
                IoUtils.closeQuietly(inputStream);
                return new SendResult(false, null, builder.toString());
            }
            if (responseCode == 420) {
                // Server asks to slow down: wait and resend while retries remain
                retryPolicy.consumeRetry();
                if (retryPolicy.canRetry()) {
                    try {
                        // Waits 3 seconds before each resend. An interrupt is only logged, and the
                        // resend still happens.
                        Thread.sleep(3000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    sendResult = retryPolicy.resend(formData);
                } else {
                    Throwable socketTimeoutException = new SocketTimeoutException("SampleStudio - retry times exhausted - 3, " + responseCode);
                    sendResult = new SendResult(false, socketTimeoutException, "Retry times exhausted : 3");
                }
            } else {
                Throwable socketTimeoutException2 = new SocketTimeoutException("SampleStudio - retry times exhausted - 3, " + responseCode);
                sendResult = new SendResult(false, socketTimeoutException2, "Result = " + responseCode + ", Message = " + responseMessage);
            }
        } catch (IOException e3) {
            e3.printStackTrace();
            sendResult = new SendResult(false, e3, "Failed when send request");
        }
        return sendResult;
    }
}
