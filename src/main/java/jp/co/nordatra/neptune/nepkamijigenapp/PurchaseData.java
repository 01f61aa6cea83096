package jp.co.nordatra.neptune.nepkamijigenapp;

/**
 * 購入済みデータ構造
 */
class PurchaseData {
    String itemName;//商品名
    String productID;//商品ID
    double price;//価格
    String priceStr;//価格表示名
    String priceCurrencyCode;//通貨コード
    long purchaseTime;//購入日時（ミリ秒）
    boolean isPurchased;//購入済みか
}
