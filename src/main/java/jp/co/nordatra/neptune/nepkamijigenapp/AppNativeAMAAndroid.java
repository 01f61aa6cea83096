/*
 * Sends app-usage and purchase analytics through the Amazon Mobile Analytics SDK and mirrors
 * launch and purchase records into Cognito Sync datasets. Constructing an instance lazily creates
 * three static clients shared by every instance: the analytics manager, a Cognito credentials
 * provider, and a sync manager built from that provider, so the provider must exist first. Per-day
 * events (retention, paying user, revenue) are bucketed by days elapsed since a locally stored
 * first-launch day, and SharedPreferences flags keyed on local midnight let each go out once a
 * day. A purchase flows through AndroidNativeSendMonetizationEvent, which records and submits a
 * monetization event, syncs purchase date and price to Cognito, and adds the price to a running
 * revenue sum that later revenue events report.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization.GooglePlayMonetizationEventBuilder;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.android.billingclient.api.Purchase;

import java.util.Calendar;
import java.util.List;

import jp.co.nordatra.neptune.nepkamijigenapp.util.Logger;

/**
 * All state lives in static fields and SharedPreferences, so any number of instances share the
 * same clients, daily flags and revenue sum.
 */
public class AppNativeAMAAndroid {
    private final static String TAG = AppNativeAMAAndroid.class.getSimpleName();

    /**
     * The debug or release pair is chosen by
     * AppNativeAndroid.GetAppDefineAnalyticsDebugModeFlag(); the chosen pool id is passed both to
     * the analytics manager and to the Cognito credentials provider.
     */
    private static final String DEBUG_MOBILE_ANALYTICS_APP_ID = "YOUR_DEBUG_MOBILE_ANALYTICS_APP_ID";
    private static final String DEBUG_IDENTITY_POOL_ID = "YOUR_DEBUG_IDENTITY_POOL_ID";
	private static final String RELEASE_MOBILE_ANALYTICS_APP_ID = "YOUR_RELEASE_MOBILE_ANALYTICS_APP_ID";
	private static final String RELEASE_IDENTITY_POOL_ID = "YOUR_RELEASE_IDENTITY_POOL_ID";
    /**
     * Name of the private SharedPreferences file that holds every flag, the first-launch day and
     * the revenue sum written by this class.
     */
    private static final String SHARED_PREF_NAME_AMA = "AmazonMobileAnalytics";

    /**
     * Static, so each client is created once per process and reused; each getter below only builds
     * its client while the field is null.
     */
    private static MobileAnalyticsManager _mobileAnalytics = null;
    private static CognitoCachingCredentialsProvider _credentialsProvider = null;
    private static CognitoSyncManager _cognitoSync = null;

    //	経過日数の区切り
    private static final int[] COND_DAYS = {
                                                        0,
                                                        1,
                                                        2,
                                                        3,
                                                        7,
                                                        10,
                                                        15,
                                                        30,
                                                        60,
                                                        90
                                                        };

    /**
     * The COGNITO and EVENT keys are flag keys; APP_LAUNCH_DATE and the three EVENT keys get a
     * suffix (a date string or midnight millis) so that one flag exists per day, while
     * FIRST_APP_LAUNCH is a single flag.
     */
    private static final String KEY_COGNITO_EVENT_FIRST_APP_LAUNCH = "ama_cognito_event_FirstAppLaunch";
    private static final String KEY_COGNITO_EVENT_APP_LAUNCH_DATE = "ama_cognito_event_AppLaunchDate";
    private static final String KEY_ANALYTICS_EVENT_PAYING_USER = "ama_analytics_event_PayingUser";
    private static final String KEY_ANALYTICS_EVENT_REVENUE = "ama_analytics_event_Revenue";
    private static final String KEY_ANALYTICS_EVENT_RETENTION = "ama_analytics_event_Retention";
    /**
     * The DATA keys hold values rather than flags: the cumulative revenue and the first-launch day
     * as local-midnight millis, both stored as decimal strings.
     */
    private static final String KEY_ANALYTICS_DATA_REVENUE_SUM = "ama_analytics_data_RevenueSum";
    private static final String KEY_ANALYTICS_DATA_FIRST_APP_LAUNCH_DAY = "ama_analytics_data_FirstAppLaunchDay";


    public AppNativeAMAAndroid() {
        Logger.v(TAG, "AppNativeAMAAndroid()");
        // Order matters: getCognitoSyncManager passes _credentialsProvider into the sync manager,
        // so the provider has to be created before it.
        getMobileAnalyticsManager();
        getCredentialsProvider();
        getCognitoSyncManager();
    }


    // -----------------------------------------------------
    //  Create Instances
    // -----------------------------------------------------
    //	MobileAnalytics
    private void getMobileAnalyticsManager() {
        // Runs its body only while the static manager is null; InitializationException is caught,
        // so constructing this object does not fail on analytics setup.
        Logger.v(TAG, "getMobileAnalyticsManager");
        if (_mobileAnalytics == null) {
            try {
                if (AppNativeAndroid.GetAppDefineAnalyticsDebugModeFlag()) {
					_mobileAnalytics = MobileAnalyticsManager.getOrCreateInstance(
						MainichiComApplication.MainActivity_Context
						, DEBUG_MOBILE_ANALYTICS_APP_ID 	// Mobile Analytics App ID
						, DEBUG_IDENTITY_POOL_ID			// Cognito Pool ID
					);
				} else {
					_mobileAnalytics = MobileAnalyticsManager.getOrCreateInstance(
						MainichiComApplication.MainActivity_Context
						, RELEASE_MOBILE_ANALYTICS_APP_ID 	// Mobile Analytics App ID
						, RELEASE_IDENTITY_POOL_ID			// Cognito Pool ID
						);
				}
            } catch (final InitializationException ex) {
                // On failure _mobileAnalytics stays null, so this instance drops its events, and
                // the next constructed instance tries to create it again.
                Logger.e(TAG, " failed to initialize AMA");
                ex.printStackTrace();
            }
        }
    }

    //	CredentialsProvider for Cognito Sync
    private void getCredentialsProvider() {
        // No exception is caught here, unlike the analytics setup; the provider uses the pool id
        // for the current mode and the US East 1 region.
        Logger.v(TAG, "getCredentialsProvider");
        if (_credentialsProvider == null) {
            if (AppNativeAndroid.GetAppDefineAnalyticsDebugModeFlag()) {
                _credentialsProvider = new CognitoCachingCredentialsProvider(
                    MainichiComApplication.MainActivity_Context      // Context
                    , DEBUG_IDENTITY_POOL_ID                         // Cognito Pool ID
                    , Regions.US_EAST_1								 // Region
                );
            } else {
                _credentialsProvider = new CognitoCachingCredentialsProvider(
                    MainichiComApplication.MainActivity_Context      // Context
                    , RELEASE_IDENTITY_POOL_ID                       // Cognito Pool ID
                    , Regions.US_EAST_1								 // Region
                );
            }
        }
    }

    //	CognitoSyncManager
    private void getCognitoSyncManager() {
        // Reuses the static credentials provider, which is why the constructor calls
        // getCredentialsProvider first; the region matches the provider's.
        Logger.v(TAG, "getCognitoSyncManager");
        if (_cognitoSync == null) {
            _cognitoSync = new CognitoSyncManager(
                MainichiComApplication.MainActivity_Context      // Context
                , Regions.US_EAST_1			                     // Region
                , _credentialsProvider		                     // CredentialsProvider
            );
        }
    }


    // -----------------------------------------------------
    //  Cognito Sync
    // -----------------------------------------------------

    /*!	@brief						指定日付におけるリテンションにおいて基準となる日付の登録
    * @details
    * 値が入っていない場合にのみ保存
    */


    public void AndroidNativeCognitoSyncDataFirstAppLaunch() {
        // Stores the launch time (epoch millis as text) under today's local date key in the
        // first_app_launch dataset, but only until one sync has succeeded.
        Logger.v(TAG, String.format("AndroidNativeCognitoSyncDataFirstAppLaunch"));
        final long dateMsec = System.currentTimeMillis();
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMsec);
        final String datasetName = "first_app_launch";
        // Calendar months are zero-based, hence the +1; %02d pads month and day so the keys sort
        // as text in date order.
        final String keyName = String.format("%d/%02d/%02d"
                , date.get(Calendar.YEAR)
                , date.get(Calendar.MONTH) + 1
                , date.get(Calendar.DAY_OF_MONTH)
        );
        final String value = String.format("%d", dateMsec);

        final String savedFirstAppLaunch = MainichiComApplication.MainActivity_Context
                .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE)
                .getString(KEY_COGNITO_EVENT_FIRST_APP_LAUNCH, null);
        // The local flag is written only in onSuccess, so after a failed or aborted sync the next
        // call puts and syncs again; a call on a later day uses a new date key in the same
        // dataset.
        if (savedFirstAppLaunch != null) {
            Logger.v(TAG, String.format(" FirstAppLaunch - already registered."));
        } else {
            final Dataset dataset = _cognitoSync.openOrCreateDataset(datasetName);
            dataset.put(keyName, value);
            // Of these callbacks only onSuccess does more than log; the three boolean hooks all
            // return false.
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                    Logger.v(TAG, String.format(" FirstAppLaunch - sync: onSuccess"));
                    final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
                            .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE);
                    // Any non-null value marks the flag; only its presence is tested above.
                    sharedPreferences.edit().putString(KEY_COGNITO_EVENT_FIRST_APP_LAUNCH, "true").apply();
                }

                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                    Logger.e(TAG, String.format(" FirstAppLaunch - sync: onConflict"));
                    return false;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                    Logger.v(TAG, String.format(" FirstAppLaunch - sync: onDatasetDeleted"));
                    return false;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                    Logger.v(TAG, String.format(" FirstAppLaunch - sync: onDatasetsMerged"));
                    return false;
                }

                @Override
                public void onFailure(DataStorageException dse) {
                    Logger.e(TAG, String.format(" FirstAppLaunch - sync: onFailure"));
                }
            });
        }
    }


    /*!	@brief						指定日付の分析
	* @details						各日のアプリ起動日を記録しておく。
	*/

    public void AndroidNativeCognitoSyncDataAppLaunchDate() {
        // Records one launch per calendar day: the dataset name carries the year, the key the
        // local date, and the value the launch time in epoch millis.
        Logger.v(TAG, String.format("AndroidNativeCognitoSyncDataAppLaunchDate"));
        final long dateMsec = System.currentTimeMillis();
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMsec);
        final String datasetName = String.format("app_launch_%d", date.get(Calendar.YEAR));
        final String keyName = String.format("%d/%02d/%02d"
            , date.get(Calendar.YEAR)
            , date.get(Calendar.MONTH) + 1
            , date.get(Calendar.DAY_OF_MONTH)
        );
        final String value = String.format("%d", dateMsec);

        //	日付ごとに登録済みフラグを管理
        final String saveAppLaunchDateKeyName = String.format("%s_%s", KEY_COGNITO_EVENT_APP_LAUNCH_DATE, keyName);
        final String savedLaunchDate = MainichiComApplication.MainActivity_Context
			.getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE )
			.getString(saveAppLaunchDateKeyName, null );

        // As with the first-launch record, the flag is set only on a successful sync, so a failed
        // sync is attempted again by the next call on the same day.
        if (savedLaunchDate != null) {
            Logger.v(TAG, String.format(" AppLaunchDate - already registered."));
        } else {
            final Dataset dataset = _cognitoSync.openOrCreateDataset(datasetName);
            dataset.put(keyName, value);
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                    Logger.v(TAG, String.format(" AppLaunchDate - sync: onSuccess"));
					final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
						.getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE );

					// The stored value is the key itself; only its presence matters to the check
					// above.
					sharedPreferences.edit().putString(saveAppLaunchDateKeyName, saveAppLaunchDateKeyName ).apply();
				}

                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                    Logger.e(TAG, String.format(" AppLaunchDate - sync: onConflict"));
                    return false;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                    Logger.v(TAG, String.format(" AppLaunchDate - sync: onDatasetDeleted"));
                    return false;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                    Logger.v(TAG, String.format(" AppLaunchDate - sync: onDatasetsMerged"));
                    return false;
                }

                @Override
                public void onFailure(DataStorageException dse) {
                    Logger.e(TAG, String.format(" AppLaunchDate - sync: onFailure"));
                }
            });
        }
    }

    /*!	@brief						課金日を記録する
	* @details						各商品の購入日をここで記録。
    *
    * AndroidNativeSendMonetizationEvent() から呼ばれる
	*/

    public void AndroidNativeCognitoSyncDataPurchaseDate( String productID ) {
        // No local flag: every call overwrites the product's record, so the purchase_date dataset
        // holds the latest purchase day per product id in yyyy/MM/dd form.
        Logger.v(TAG, String.format("AndroidNativeCognitoSyncDataPurchaseDate( %s )", productID ));
        final long dateMsec = System.currentTimeMillis();
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMsec);
        final String datasetName = String.format("purchase_date");
        final String keyName = String.format("%s", productID);
        final String value = String.format("%d/%02d/%02d"
            , date.get(Calendar.YEAR)
            , date.get(Calendar.MONTH) + 1
            , date.get(Calendar.DAY_OF_MONTH)
        );

        final Dataset dataset = _cognitoSync.openOrCreateDataset(datasetName);
        dataset.put(keyName, value);
        // A failed sync is only logged; the put above has already been made in the local dataset.
        dataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                Logger.v(TAG, String.format(" PurchaseDate - sync: onSuccess"));
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                Logger.e(TAG, String.format(" PurchaseDate - sync: onConflict"));
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                Logger.v(TAG, String.format(" PurchaseDate - sync: onDatasetDeleted"));
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                Logger.v(TAG, String.format(" PurchaseDate - sync: onDatasetsMerged"));
                return false;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                Logger.e(TAG, String.format(" PurchaseDate - sync: onFailure"));
            }
        });
    }

    /*!	@brief						各商品の単価を記録する
	*
	* AndroidNativeSendMonetizationEvent() から呼ばれる
	*/

    public void AndroidNativeCognitoSyncDataPurchaseItem( String productID, double price ) {
        // Each call overwrites the product's price with the latest one; %f renders it with six
        // decimal places.
        Logger.v(TAG, String.format("AndroidNativeCognitoSyncDataPurchaseItem( %s, %f )", productID, price ));
        final String datasetName = String.format("purchase_item");
        final String keyName = String.format("%s", productID);
        final String value = String.format("%f", price);

        final Dataset dataset = _cognitoSync.openOrCreateDataset(datasetName);
        dataset.put(keyName, value);
        dataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                Logger.v(TAG, String.format(" PurchaseItem - sync: onSuccess"));
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                Logger.e(TAG, String.format(" PurchaseItem - sync: onConflict"));
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                Logger.v(TAG, String.format(" PurchaseItem - sync: onDatasetDeleted"));
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                Logger.v(TAG, String.format(" PurchaseItem - sync: onDatasetsMerged"));
                return false;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                Logger.e(TAG, String.format(" PurchaseItem - sync: onFailure"));
            }
        });
    }


    // -----------------------------------------------------
    //  Monetization
    // -----------------------------------------------------

    /*!	@brief						収益を記録する
	*/
    public void AndroidNativeSendMonetizationEvent( final Purchase purchase, int price, final String priceStr ) {
        // The integer price feeds Cognito and the running revenue sum, while priceStr becomes the
        // event's formatted item price.
        Logger.v(TAG, String.format("AndroidNativeSendMonetizationEvent( purchase, %d, %s )", price, priceStr ));

        // getSku() is the product id used as the record key in both purchase datasets.
        final String productID = purchase.getSku();

        //	Record Events
        AndroidNativeRecordMonetizationEvent( purchase, priceStr );
        // Submitted right after recording, so the purchase event is sent without waiting for a
        // later submit from the per-day senders.
        AndroidNativeSubmitEvents();

        //	Cognito sync
        AndroidNativeCognitoSyncDataPurchaseDate( productID );
        // The int price is widened to double for the purchase_item record; AndroidNativeAddRevenue
        // then adds it to the stored sum.
        AndroidNativeCognitoSyncDataPurchaseItem( productID, price );

        //	Analytics のレベル集計用データ
        AndroidNativeAddRevenue( price );
    }

    private void AndroidNativeRecordMonetizationEvent(
        final Purchase purchase
        , final String price
    ) {
        Logger.v( TAG, String.format( "AndroidNativeRecordMonetizationEvent( purchase, %s )", price ));
        // A manager that failed to initialize stays null: events are then dropped.
        if (_mobileAnalytics == null) {
            return;
        }

        final EventClient eventClient = _mobileAnalytics.getEventClient();
        final GooglePlayMonetizationEventBuilder builder = GooglePlayMonetizationEventBuilder.create( eventClient );

        // The builder is created from the same event client that records the event; quantity is
        // fixed at 1 and the order id becomes the transaction id.
        final AnalyticsEvent purchaseEvent = builder
                .withProductId(purchase.getSku())
                .withFormattedItemPrice(price)
                .withQuantity(1.0)
                .withTransactionId(purchase.getOrderId())
                .build();
        eventClient.recordEvent( purchaseEvent );
    }


    // -----------------------------------------------------
    //  Analytics Custom Events
    // -----------------------------------------------------

    public void AndroidNativeRecordEvent( final String eventName, final String eventKey, final int eventData ) {
        // Numeric data goes in as a metric converted to double; the recorded event is held by the
        // event client until AndroidNativeSubmitEvents runs.
        Logger.v( TAG, String.format( "AndroidNativeRecordEvent( %s, %s, %d )", eventName, eventKey, eventData ));
        if (_mobileAnalytics == null) {
            return;
        }
        final AnalyticsEvent event = _mobileAnalytics.getEventClient().createEvent(eventName).withMetric(eventKey, (double) eventData);
        _mobileAnalytics.getEventClient().recordEvent( event );
    }

    /**
     * The revenue event uses this overload for the cumulative sum; like the int version it reports
     * a metric.
     */
    public void AndroidNativeRecordEvent( final String eventName, final String eventKey, final long eventData ) {
        Logger.v( TAG, String.format( "AndroidNativeRecordEvent( %s, %s, %d )", eventName, eventKey, eventData ));
        if (_mobileAnalytics == null) {
            return;
        }
        final AnalyticsEvent event = _mobileAnalytics.getEventClient().createEvent(eventName)
            .withMetric( eventKey, (double) eventData );
        _mobileAnalytics.getEventClient().recordEvent( event );
    }

    /**
     * String data is stored as an attribute, not a metric; the retention and paying-user events
     * use this form with labels such as Retention_03.
     */
    public void AndroidNativeRecordEvent( final String eventName, final String eventKey, final String eventData ) {
        Logger.v(TAG, String.format("AndroidNativeRecordEvent( %s, %s, %s )", eventName, eventKey, eventData));
        if (_mobileAnalytics == null) {
            return;
        }
        final AnalyticsEvent event = _mobileAnalytics.getEventClient().createEvent( eventName )
        	.withAttribute(eventKey, eventData);
        _mobileAnalytics.getEventClient().recordEvent( event );
    }

    /**
     * Sends every event recorded so far; a null manager makes this a no-op, like the record
     * methods.
     */
    public void AndroidNativeSubmitEvents() {
        Logger.v(TAG, "AndroidNativeSubmitEvents");
        if (_mobileAnalytics == null) {
            return;
        }
        _mobileAnalytics.getEventClient().submitEvents();
    }


    /*!	@brief						指定日付におけるリテンションの分析
	* @details						「Retention」という名前のイベントに初回起動からの経過日数を付けて、
	*								その日の最初の呼び出しで記録する
	*/


    public void AndroidNativeSendCustomEventRetention() {
        // Records at most one Retention event per local day, labelled with the elapsed-day bucket,
        // e.g. day 5 after first launch falls in bucket 3 and gives Retention_03.
        Logger.v(TAG, "AndroidNativeSendCustomEventRetention");

        // The first call ever also seeds the first-launch day with today, which yields 0 and so
        // Retention_00.
        final long days = getPassedDaysFromFirstAppLaunch();
        // Negative only when the stored first-launch day is later than today's midnight.
        if (days < 0) {
            Logger.e(TAG, " error: time is before first app launch");
        } else {
            final long nowDayMsec = getNowDayMsec();
            final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
				.getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE );
            //	日付はバラバラだが、一回ずつ送信すればいいので、日付ごとにイベント記録済みフラグを管理
            final String keyName = String.format( "%s_%d", KEY_ANALYTICS_EVENT_RETENTION, nowDayMsec );
            final String savedRetention = sharedPreferences.getString( keyName, null );
            // The flag is written right after the record call even when the analytics manager is
            // null and the event was dropped, so that day is not recorded again.
            if (savedRetention == null) {
                //	not yet set
                final String daysStr = getFormattedPassedDaysStr( days );
				final String eventData = String.format( "Retention_%s", daysStr );
				AndroidNativeRecordEvent( "Retention", "Retention", eventData );
				sharedPreferences.edit().putString(keyName, "true").apply();
			}

            //	これは毎回呼び出されてもいいので condition は無い
			AndroidNativeSubmitEvents();
		}
	}


    /*!	@brief						指定日付における課金者の分析
	*/

    public void AndroidNativeSendCustomEventPayingUser() {
        // Same once-per-day flow as the retention event, with its own flag prefix and a
        // PayingUser_ label; the method checks no purchase state itself.
        Logger.v(TAG, "AndroidNativeSendCustomEventPayingUser");

        final long days = getPassedDaysFromFirstAppLaunch();
        if (days < 0) {
            Logger.e(TAG, " error: time is before first app launch");
        } else {
            final long nowDayMsec = getNowDayMsec();
            final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
                    .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE);
            //	日付はバラバラだが、一回ずつ送信すればいいので、日付ごとにイベント記録済みフラグを管理
            final String keyName = String.format("%s_%d", KEY_ANALYTICS_EVENT_PAYING_USER, nowDayMsec);
            final String savedPayingUser = sharedPreferences.getString(keyName, null);
            if (savedPayingUser == null) {
                //	not yet set
                final String daysStr = getFormattedPassedDaysStr(days);
                final String eventData = String.format("PayingUser_%s", daysStr);
                AndroidNativeRecordEvent("PayingUser", "PayingUser", eventData);
                sharedPreferences.edit().putString(keyName, "true").apply();
            }
            //	これは毎回呼び出されてもいいので condition は無い
            AndroidNativeSubmitEvents();
        }
    }


    /*!	@brief						指定日付におけるレベル分析
	* @details						累積課金額を前日までの経過日数付きで送信する
	*/


    public void AndroidNativeSendCustomEventRevenue() {
        // Skips the first day (days 0) and the error case; from day 1 on it reports the cumulative
        // revenue under the previous day's bucket, e.g. days 8 gives days-1 = 7 and the key
        // Revenue_07.
        Logger.v(TAG, "AndroidNativeSendCustomEventRevenue");

        final long days = getPassedDaysFromFirstAppLaunch();
        if (days <= 0) {
            Logger.e(TAG, " error: time is before first app launch, or first day now");
        } else {
            final long nowDayMsec = getNowDayMsec();
            final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
                    .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE);
            //	日付はバラバラだが、一回ずつ送信すればいいので、日付ごとにイベント記録済みフラグを管理
            final String keyName = String.format("%s_%d", KEY_ANALYTICS_EVENT_REVENUE, nowDayMsec);
            final String savedRevenue = sharedPreferences.getString(keyName, null);
            if (savedRevenue == null) {
                //	not yet set
                final String daysStr = getFormattedPassedDaysStr(days-1);
                final String eventKey = String.format("Revenue_%s", daysStr);
                // The sum includes every AndroidNativeAddRevenue call so far, including any made
                // earlier today.
                long revenueSum = AndroidNativeGetRevenueSum();
                AndroidNativeRecordEvent("Revenue", eventKey, revenueSum);
                sharedPreferences.edit().putString(keyName, "true").apply();
            }
            //	これは毎回呼び出されてもいいので condition は無い
            AndroidNativeSubmitEvents();
        }
    }


    /*!	@brief						指定日付におけるレベル分析（Googleアナリティクス）
	*/


    public void AndroidNativeSendCustomEventRevenueWithGoogleAnalytics( int value ) {
        // Unlike the other per-day senders there is no daily flag and no submit: each call sends
        // one event through AppNativeGAAndroid, day 0 is allowed, and the label uses the current
        // day's bucket rather than the previous day's.
        Logger.v(TAG, String.format("AndroidNativeSendCustomEventRevenueWithGoogleAnalytics( %d )", value ));

        final long days = getPassedDaysFromFirstAppLaunch();
        if (days < 0) {
            Logger.e(TAG, " error: time is before first app launch");
        } else {
            final String daysStr = getFormattedPassedDaysStr(days);
            final String label = String.format("Revenue_%s", daysStr );
            AppNativeGAAndroid.AndroidNativeSendEvent("Analytics", "Revenue", label, value );
        }
    }

    /*!	@brief						累積値加算
    *
    * AndroidNativeSendMonetizationEvent() から呼ばれる
	*/

    public void AndroidNativeAddRevenue(int price) {
        // Read-add-write of the stored sum with the int price widened to long, e.g. a stored 300
        // plus 120 saves 420.
        Logger.v(TAG, String.format("AndroidNativeAddRevenue( %d )", price));
        long revenueSum = AndroidNativeGetRevenueSum();
        revenueSum += price;
        saveRevenueSum( revenueSum );
    }

    public long AndroidNativeGetRevenueSum() {
        Logger.v(TAG, "AndroidNativeGetRevenueSum");
        // A missing value is stored as 0 on the first read, so later reads find one; the sum is
        // kept as a decimal string and parsed with Long.valueOf.
        long ret;
        final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
                .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE);
        final String keyName = String.format("%s", KEY_ANALYTICS_DATA_REVENUE_SUM);
        final String savedRevenueSum = sharedPreferences.getString( keyName, null );
        if (savedRevenueSum == null) {
            //	not yet set
            ret = 0;
            saveRevenueSum( ret );
        } else {
            ret = Long.valueOf( savedRevenueSum );
        }
        return ret;
    }

    private void saveRevenueSum( final long revenueSum ) {
        // Overwrites the single revenue key; apply() changes the in-memory preferences at once and
        // writes to disk in the background, so an immediate read sees the new sum.
        Logger.v(TAG, String.format("saveRevenueSum( %d )", revenueSum));
        final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
                .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE);
        final String keyName = String.format("%s", KEY_ANALYTICS_DATA_REVENUE_SUM);
        sharedPreferences.edit().putString( keyName, String.valueOf( revenueSum )).apply();
    }


    // -----------------------------------------------------
    //  時刻計算系
    // -----------------------------------------------------

    private long getFirstAppLaunchDayMsec() {
        // The first call ever stores today's local midnight and later calls return that stored
        // value, so the first-launch day is the first day this runs.
        Logger.v(TAG, "getFirstAppLaunchDayMsec");
        long ret;
        final SharedPreferences sharedPreferences = MainichiComApplication.MainActivity_Context
                .getSharedPreferences(SHARED_PREF_NAME_AMA, Context.MODE_PRIVATE);
        final String keyName = String.format("%s", KEY_ANALYTICS_DATA_FIRST_APP_LAUNCH_DAY);
        final String dateStr = sharedPreferences.getString( keyName, null );
        if (dateStr == null) {
            //	not yet set
            ret = getNowDayMsec();
            sharedPreferences.edit().putString( keyName, String.valueOf( ret )).apply();
        } else {
            ret = Long.valueOf( dateStr );
        }
        return ret;
    }

    private long getNowDayMsec() {
        // Truncates now to 00:00:00.000 in the default time zone; the result serves both for day
        // counting and as the once-per-day flag suffix.
        Logger.v(TAG, "getNowDayMsec");
        final long nowTime = System.currentTimeMillis();
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowTime);
        c.set(Calendar.HOUR_OF_DAY, 0 );
        c.set(Calendar.MINUTE, 0 );
        c.set(Calendar.SECOND, 0 );
        c.set( Calendar.MILLISECOND, 0 );
        return c.getTimeInMillis();
    }

    private long getPassedDaysFromFirstAppLaunch() {
        Logger.v(TAG, "getPassedDaysFromFirstAppLaunch");
        // -1 tells callers an error occurred; it is returned when today's midnight is before the
        // stored first day.
        long ret = -1;
        final long firstAppLaunchDayMsec = getFirstAppLaunchDayMsec();
        final Calendar firstAppLaunchDayCalendar = Calendar.getInstance();
        firstAppLaunchDayCalendar.setTimeInMillis(firstAppLaunchDayMsec);
        final long nowDayMsec = getNowDayMsec();
        final Calendar nowDayCalendar = Calendar.getInstance();
        nowDayCalendar.setTimeInMillis(nowDayMsec);

        // Both values are local midnights, so this compares whole days.
        if (nowDayMsec < firstAppLaunchDayMsec) {
            //	初回起動日より前なので error
            ret = -1;
        } else {
            long days = 0;
            // Steps one calendar day at a time instead of dividing milliseconds, so a day with a
            // daylight-saving shift still counts as one; e.g. first day X and today X+3 loop three
            // times and return 3, and equal days return 0.
            while (firstAppLaunchDayCalendar.before(nowDayCalendar))
            {
                firstAppLaunchDayCalendar.add( Calendar.DAY_OF_MONTH, 1);
                days += 1;
            }
            ret = days;
        }
        return ret;
    }

    //	経過日数以下で最大の区切り日数を2桁の文字列にする
    private String getFormattedPassedDaysStr( final long days ) {
        Logger.v(TAG, String.format("getFormattedPassedDaysStr( %d )", days ));
        // Walks COND_DAYS in ascending order, keeping the last threshold not above days and
        // stopping at the first larger one: 0 gives 00, 4 gives 03, 45 gives 30, 365 gives 90.
        int ret_val = -1;
        int cond_size = COND_DAYS.length;
        for (int i = 0; i < cond_size; i++) {
            if (days >= COND_DAYS[i]) {
                ret_val = COND_DAYS[i];
            } else {
                break;
            }
        }
        // ret_val stays -1 only for negative days, which would format as -1; the callers in this
        // class never pass a negative value.
        return String.format("%02d", ret_val );
    }
}
