/*
 * Plain holder for one subscription purchase result, with zero times, false auto-renewal and a
 * null token until filled in.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

// 定期購入APIの結果
class APISubsResult {
    long  startTimeMillis = 0;
    long  expiryTimeMillis = 0;
    boolean  autoRenewing = false;
    long  autoResumeTimeMillis = 0;
    String linkedPurchaseToken = null;
}
