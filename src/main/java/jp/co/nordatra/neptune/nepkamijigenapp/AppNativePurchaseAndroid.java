/*
 * Bridges native game code to in-app billing. Static methods called from native code start work on
 * one shared InAppBillingBridge, and the bridge's callbacks are forwarded to native result
 * callbacks. product_map caches per-product purchase state, price and name: setProductID fills it,
 * ready() hands it to the bridge before product lookups and restores, purchases update it, and the
 * getters read it. subs_product_map holds the subscription product IDs. Product info and restore
 * first run the bridge's cache step, then query the inapp type and switch to subs when the bridge
 * asks for the other type.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.HashMap;
import java.util.Map;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

// 外部呼び出しクラス
public class AppNativePurchaseAndroid extends org.cocos2dx.lib.Cocos2dxActivity {

   private static final String TAG = "AppNativePurchaseAndroid";

   /**
    * Every query chain starts with this type. onRetryExec switches to NEXT_REQUEST_SKU_TYPE only
    * when the bridge reports isOtherType.
    */
   private static final String START_REQUEST_SKU_TYPE = "inapp";// 最初にINAPPの課金状態チェックを行う
   private static final String NEXT_REQUEST_SKU_TYPE = "subs";  // 次にSUBSの課金状態チェックを行う

   private static final int PURCHASE_FLOW_SUCCEEDED = 0;
   /**
    * Result codes sent to onPurchaseEndCallback. Every purchase failure uses -1, not only the case
    * of an already-owned product.
    */
   private static final int PURCHASE_FLOW_FAILED_ALREADY_OWN = -1;

   private static Cocos2dxActivity _gMyActivity;

   /**
    * Keyed by product ID. An entry whose price is still -1 has had no price filled in, and
    * checkProductEntry treats it as absent.
    */
   public static Map<String, PurchaseData> product_map = new HashMap<>();  // 課金状態を保持するデータクラス
   /**
    * Used as a set, with key and value both holding the same subscription product ID.
    */
   public static Map<String, String> subs_product_map = new HashMap<>();   // サブスク課金状態を保持するデータクラス
   /**
    * Created at class load and shared by every static method, so initialize, release and all
    * requests act on this one bridge.
    */
   private static InAppBillingBridge _iabBridge = new InAppBillingBridge();// For InAppBilling Instance

   ///////////////////////////////////////////////////////////////////////////
   //  Callback function from Cocos2d
   ///////////////////////////////////////////////////////////////////////////
   static private native void onPurchaseInitCallback(int result);					// 初期化完了通知コールバック
   static private native void onGetInfoEndCallback(int result);					// 一括取得終了コールバック
   static private native void onConsumePurchaseEndCallback(int result);			// 商品購入解除終了コールバック
   static private native void onRestoreEndCallback(int result);					// リストア終了コールバック
   static private native void onPurchaseEndCallback( 							// 個別購入終了コールバック
           int result, String productID, long purchaseTime, long purchaseMode);

   static private native void onGetSubsValidTimeEndCallback(					// サブスクリプション有効期限取得終了コールバック
           int result, String jsonData, long costealtime, int localID, boolean isSubsFinish);


   ///////////////////////////////////////////////////////////////////////////
   //  Life Cycle Method
   ///////////////////////////////////////////////////////////////////////////
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      _gMyActivity = this;
   }

   ///////////////////////////////////////////////////////////////////////////
   //  Public Method  PR:パブリックメソッド
   ///////////////////////////////////////////////////////////////////////////

   //--------  サービスの各種設定の取得、設定
   /**
    * 課金サービスの初期化
    */
   public static void PurchaseInit() {
       Logger.d( "billing", "PurchaseInit() start" );
       // The native side learns the initialization result only through this callback, which passes
       // the bridge's result code through unchanged.
       _iabBridge.initialize(new InAppBillingBridge.InitializeCallback() {
           @Override
           public void onInitializeEnd(final int result) {
               AppNativePurchaseAndroid.onPurchaseInitCallback(result);
           }
       });

       // 内部記録データをクリア
       product_map.clear();
   }

	/**
	 * 課金サービスの廃棄
	 */
	public static void PurchaseEnd() {
        // Releases the bridge and drops all cached product entries, so isPurchased and the other
        // getters return their defaults until setProductID runs again.
        _iabBridge.release();
		// 内部記録データをクリア
		product_map.clear();
	}

	/**
	 * 商品IDリストのクリア
	 */
	public static void resetProductID() {
		Logger.d( "billing", "resetProductID" );
		product_map.clear();
	}

	/**
	 * 商品IDの追加（課金情報キャッシュの有無を設定）
	 * @param strPruductId	商品ID
	 * @param isPurchased true:課金済のキャッシュあり
	 */
	public static void setProductID( String strPruductId, boolean isPurchased ) {
		Logger.d( "billing", String.format( "setProductID( %s )", strPruductId ) );
		PurchaseData purchase_data = null;

		// 内部リスト未登録なら登録する
		if( !product_map.containsKey(strPruductId) ) {
			purchase_data = new PurchaseData();
			purchase_data.productID = strPruductId;
			purchase_data.isPurchased = false;
			purchase_data.price = -1;
			purchase_data.priceStr = "";
			purchase_data.priceCurrencyCode = "JPY";
			purchase_data.purchaseTime = 0;
		}
		else {
			purchase_data = product_map.get( strPruductId );
		}

		// 課金状態を格納
		if( purchase_data != null ) {
			purchase_data.isPurchased = isPurchased;
			product_map.put(strPruductId, purchase_data);
		}
	}

	/**
	 * サブスクリプション課金商品IDの追加
	 * @param skn サブスクリプション課金商品ID
	 */
	public static void setSubsProductID( String skn ) {
		Logger.d( "billing", String.format( "setSubsProductID( %s )", skn ) );
		subs_product_map.put(skn, skn);
	}

	/**
	 * サブスクリプション課金商品IDの取得
	 * @return サブスクリプション課金商品ID
	 */
	public static String getSubsProductID() {
		Logger.d( "billing", "getSubsProductID" );

		// サブスクリプション課金商品IDを全て取得
		StringBuilder skn = new StringBuilder();
		// HashMap order is unspecified, so IDs a and b may give "a,b" or "b,a". Null or empty IDs
		// are skipped, and an empty map gives "".
		for( String key : subs_product_map.keySet() ) {
			String subsProductId = subs_product_map.get( key );
			if( subsProductId != null && !subsProductId.isEmpty() ) {
				// カンマ区切りにする
				if( skn.length() != 0 ) skn.append(",");
				skn.append( subsProductId );
			}
		}

		return skn.toString();
	}

	/**
	 * サブスクリプション課金商品IDかチェック
	 * @param productID 商品ID
	 * @return true:サブスクリプション課金商品
	 */
	public static boolean isSubsProductID( String productID ) {
		return subs_product_map.containsKey( productID );
	}

	//-----------　課金情報の取得、更新
	/**
	 * 課金商品情報の取得開始
	 */
	public static void connect_GetProductInfo() {
		_iabBridge.clearGooglePlayStoreBillingCacheIfPossible(new InAppBillingBridge.PurchaseCacheCallback() {
			@Override
			public void onCacheFinished(Map<String, PurchaseHistoryRecord> purchaseHistoryRecordList) {
				// Passes product_map to the bridge before the inapp query starts. The history
				// records given to this callback are not used in this flow.
				_iabBridge.ready(product_map);
				request_GetProductInfo( START_REQUEST_SKU_TYPE );	// 最初にINAPPで商品リストを取得する
			}
		});
	}

	/**
	 * 課金商品情報の取得
	 * @param typeString inapp, subsなど
	 */
	private static void request_GetProductInfo( final String typeString ) {
		_iabBridge.requestGetProductInfo( typeString, new InAppBillingBridge.GetProductCallback() {
			@Override
			public void onRetryExec( final String skuType, final boolean isOtherType ) {
				// リトライ処理が必要な場合には
				request_GetProductInfo( isOtherType ? NEXT_REQUEST_SKU_TYPE : skuType );
			}

			@Override
			public void onEndCallback( final int result ) {
				// 取得完了通知
				AppNativePurchaseAndroid.onGetInfoEndCallback(result );
			}
		});
	}

	/**
	 * 単独課金商品の購入処理を開始する
	 * @param productID 商品ID
	 */
	public static void connect_Purchase( String productID )
	{
		// 購入処理を開始する
        _iabBridge.requestPurchase(productID, new InAppBillingBridge.PurchaseResultCallback() {
            @Override
            public void onPurchaseFinished(Purchase purchase, final long timePlusMillisec, final long iValue) {
                // 購入後の共通処理
                purchaseSuccessFlow(purchase, timePlusMillisec, iValue);
            }

            @Override
            public void onPurchaseFailed() {
                // 購入に失敗した
                AppNativePurchaseAndroid.onPurchaseEndCallback(PURCHASE_FLOW_FAILED_ALREADY_OWN, "", 0, 0);
            }

        });
   }

	/**
	 * サブスクリプション扱いとして課金処理を開始する。
	 * @param productID 商品ID
	 */
	public static void connect_SubsPurchase( final String productID ) {
        // Posted to the main activity handler, so the log and purchase run on that handler's
        // thread when it processes the message, not on the caller's thread.
        MainichiComApplication.MainActivity_Handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d( "billing", String.format( "connect_SubsPurchase( %s )", productID ) );
                // 商品詳細がサブスクリプションの種類を持つので通常の購入処理で開始する
                connect_Purchase( productID );
            }
        });
	}

	/**
	 * 現在の課金状況からサブスクリプション期限を取得する
	 * @param purchaseRecordList 課金記録
	 * @param now_sec 基準時間
	 * @param check_api 調査後にAPIへ確認を取るかの有無
	 * @param result_id 調査結果の戻り値ID
	 */
	public static void connect_SubsReceipt( final String purchaseRecordList, final long now_sec, final boolean check_api, final int result_id )
	{
		// セットアップ完了しているか
		if( !_iabBridge.isBillingSetup() ) {
			// Code -3 means billing is not set up. No cache step runs, and check_api is still
			// echoed as the last argument.
			AppNativePurchaseAndroid.onGetSubsValidTimeEndCallback(-3, "", 0, result_id, check_api );
			return;
		}

		_iabBridge.clearGooglePlayStoreBillingCacheIfPossible(new InAppBillingBridge.PurchaseCacheCallback() {
			@Override
			public void onCacheFinished(Map<String, PurchaseHistoryRecord> purchaseHistoryRecordList) {
				// Unlike the product-info and restore flows, this flow passes the cache step's
				// history records on and does not call ready().
				request_SubsReceipt( purchaseRecordList, purchaseHistoryRecordList, now_sec, check_api, result_id );
			}
		});
	}

	/**
	 * サブスクリプション有効期限を取得するメイン処理
	 * @param purchase_record 課金記録
	 * @param max_sec 基準時間
	 * @param do_api_check 調査後にAPIへ確認を取るかの有無
	 * @param result_id 調査結果の戻り値ID
	 */
	private static void request_SubsReceipt(
			final String purchase_record, final Map<String, PurchaseHistoryRecord> purchaseHistoryRecordList, final long max_sec,
			final boolean do_api_check, final int result_id ) {
		_iabBridge.requestSubsReceipt( product_map, purchase_record, purchaseHistoryRecordList, max_sec, do_api_check, new InAppBillingBridge.CheckReceiptCallback() {
			@Override
			public void onFinishedCallback(final String purchase_record, final boolean do_api_check) {
				// コールバックの送信（成功）
				AppNativePurchaseAndroid.onGetSubsValidTimeEndCallback(0, purchase_record, max_sec, result_id, do_api_check );
			}

			@Override
			public void onFailedCallback(final int errorCode) {
				// 失敗時通知
				AppNativePurchaseAndroid.onGetSubsValidTimeEndCallback(errorCode, "", 0, result_id, do_api_check );
			}
		});
	}

	/**
	 * 商品のリストア処理を行う
	 */
	public static void connect_Restore() {
		// If billing is not set up, -1 is returned at once and no cache step runs, as in
		// connect_ConsumePurchase.
		if( !_iabBridge.isBillingSetup() ) {
			AppNativePurchaseAndroid.onRestoreEndCallback(-1);
			return;
		}
		_iabBridge.clearGooglePlayStoreBillingCacheIfPossible(new InAppBillingBridge.PurchaseCacheCallback() {
			@Override
			public void onCacheFinished(Map<String, PurchaseHistoryRecord> purchaseHistoryRecordList) {
				_iabBridge.ready(product_map);
				request_Restore( START_REQUEST_SKU_TYPE );
			}
		});
	}

	/**
	 * 商品のリストア処理を実行する
	 * @param skuType	商品の種類(INAPPなど)
	 */
	private static void request_Restore( final String skuType ) {
		// Same lookup as request_GetProductInfo, including the switch from inapp to subs. Only the
		// end notification differs: it goes to onRestoreEndCallback.
		_iabBridge.requestGetProductInfo( skuType, new InAppBillingBridge.GetProductCallback() {
			@Override
			public void onRetryExec(final String skuType, final boolean isOtherType ) {
				// リトライ処理が必要な場合には
				request_Restore( isOtherType ? NEXT_REQUEST_SKU_TYPE : skuType );
			}

			@Override
			public void onEndCallback(final int result ) {
				// 取得完了通知
				AppNativePurchaseAndroid.onRestoreEndCallback(result );
			}
		});
	}

	/**
	 * 消費商品購入状況を破棄する
	 */
	public static void connect_ConsumePurchase() {
		Logger.d( TAG, "connect_ConsumePurchase" );
		if( !_iabBridge.isBillingSetup() ) {
			AppNativePurchaseAndroid.onConsumePurchaseEndCallback(-1);
			return;
		}
		_iabBridge.requestConsume( new InAppBillingBridge.ProductConsumeCallback() {
			@Override
			public void onConsumeEnd(final int result) {
				AppNativePurchaseAndroid.onConsumePurchaseEndCallback(result);
			}
		});
	}

    //-------- 商品購入状況の取得
	/**
	 * 購入しているかを取得する
	 * @param productID 商品ID
	 * @return 購入状況
	 */
	public static boolean isPurchased( String productID ) {
		// 内部リストに未登録の場合には未購入扱い
		boolean ret = false;
		// An ID that was never registered, or is mapped to null, reads as not purchased.
		if( product_map.containsKey(productID) ) {
			final PurchaseData purchase_data = product_map.get( productID );
			if( purchase_data != null ) {
				ret = purchase_data.isPurchased;
			}
		}

		return ret;
	}

	/**
	 * 商品価格を取得する
	 * @param productID 商品ID
	 * @return 商品価格
	 */
	public static String getPrice(String productID) {
		String ret = "";
		// An unknown ID gives "", and a registered entry gives "" until its price string is filled
		// in.
		if( product_map.containsKey(productID) ) {
			final PurchaseData purchaseData = product_map.get(productID);
			if( purchaseData != null ) {
				ret = purchaseData.priceStr;
			}
		}

		return ret;
	}

	/**
	 * 商品が購入された日時を取得する
	 * @param productID 商品ID
	 * @return 購入日時
	 */
	public static long getPurchaseTime( String productID ) {
		// Returns -1 when the product is unknown or not purchased. An entry marked purchased by
		// setProductID but never bought through this class returns 0.
		long ret = -1;
		if(product_map.containsKey(productID)) {
			final PurchaseData purchaseData = product_map.get(productID);
			if(purchaseData != null && purchaseData.isPurchased) {
				ret = purchaseData.purchaseTime;
			}
		}

		return ret;
	}

	/**
	 * 内部データ内に商品情報が存在するかを確認する
	 * @param productID 商品ID
	 * @return 内部データの存在有無
	 */
	public static boolean checkProductEntry( String productID ) {
		boolean ret = false;
		if( product_map.containsKey(productID) ) {
			final PurchaseData purchaseData = product_map.get(productID);
			// An entry counts only once its price is 0 or more. setProductID alone leaves the
			// price at -1, so this returns false until something sets the price.
			if( purchaseData != null && purchaseData.price >= 0 ) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 購入成功後の処理を行う
	 * @param purchase 購入情報
	 * @param timePlusMillisec 購入日時(0以下の場合は購入情報の日時を使う)
	 * @param iValue コールバックに渡す追加値
	 */
    private static void purchaseSuccessFlow(final Purchase purchase, final long timePlusMillisec, final long iValue) {
        // 購入成功
        final PurchaseData purchaseData = _iabBridge.getPurchaseData( purchase.getSku() );
        // When the bridge has no data for the SKU, nothing is stored and no purchase callback
        // reaches native code.
        if( purchaseData != null) {
            purchaseData.isPurchased = true;// 購入状態
            // 購入した時間を指定する
            purchaseData.purchaseTime = ( timePlusMillisec <= 0 ) ? purchase.getPurchaseTime() : timePlusMillisec;

            final String productID = purchaseData.productID;
            // Stored under the ID held in the data, not under the SKU that was looked up.
            product_map.put( productID, purchaseData );

            // The native success callback is sent before the three analytics reports that follow.
            AppNativePurchaseAndroid.onPurchaseEndCallback( PURCHASE_FLOW_SUCCEEDED, productID, purchaseData.purchaseTime, iValue );

            // 購入の集計を送信
            AppNativeFIRAndroid.sendPurchaseTransaction( purchase, purchaseData.itemName, purchaseData.price, purchaseData.priceCurrencyCode );
            // Two of the reports take the price cast to int, while the third also receives the
            // formatted price string.
            AppNativeGAAndroid.AndroidNativeSendPurchaseTransaction( purchase, purchaseData.itemName, (int) purchaseData.price, purchaseData.priceCurrencyCode );
            new AppNativeAMAAndroid().AndroidNativeSendMonetizationEvent( purchase, (int) purchaseData.price, purchaseData.priceStr );
        }
    }

    /**
     * 商品の名称を設定する
     */
    public static void setItemName( String productID, String itemName ) {
        // Only existing entries are updated and an unknown ID is ignored, so setProductID must
        // come first for the name to be kept.
        if( product_map.containsKey(productID) ) {
            PurchaseData purchase_data = product_map.get( productID );
            if( purchase_data != null ) {
                purchase_data.itemName = itemName;
                product_map.put( productID, purchase_data );
            }
        }
    }

    public static String getItemName( String productID ) {
        String ret = null;
        // Returns null, not "", for an unknown ID or one mapped to null.
        if( product_map.containsKey(productID) ) {
            final PurchaseData purchase_data = product_map.get( productID );
            if( purchase_data != null ) {
                ret = purchase_data.itemName;
            }
        }

        return ret;
    }
}
