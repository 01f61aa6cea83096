// Stand-in for Firebase JobDispatcher (an AAR): the parameters of a job.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
