/*
 * Contract for a network validation job: a listener is attached, start runs the job, and
 * handleValidationResponse takes a JSON reply.
 */
package com.mellelor.jobs;

import com.mellelor.utils.NetworkValidationListener;

import org.json.JSONObject;

public interface NetworkValidationJob {

    void setValidationListener(NetworkValidationListener listener);

    void handleValidationResponse(final JSONObject jsonObject);

    void start();
}
