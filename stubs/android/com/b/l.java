// Stand-in for PRDownloader's Status (scrambled com.b.l).
package com.b;

public enum l { QUEUED, RUNNING, PAUSED, COMPLETED, CANCELLED, FAILED, UNKNOWN }
