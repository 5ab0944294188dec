/*
 * Server-side dispatcher for the mediation adapter Binder interface. dispatchTransaction switches
 * on the transaction code and reads arguments from the data parcel in the exact order the caller
 * wrote them. It then calls the matching abstract MediationAdapter method. Calls with no result
 * break out of the switch to a shared success reply at the end, while getters write their own
 * reply and return early. Unknown codes return false.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import ads.internal.AdRequestParcel;
import ads.internal.AdSize2;
import ads.wrapper.ObjectWrapper;

import java.util.ArrayList;

public abstract class MediationAdapterStub extends BinderStub implements MediationAdapter {
    public MediationAdapterStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IMediationAdapter");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // The listener is shared by every load case and starts as null, so a null listener binder
        // reaches the adapter as a null listener.
        MediationAdapterListener listener = null;
        IInterface resultInterface;
        Parcelable resultParcelable;
        switch (code) {
            case 1:
                {
                    // Code 1 is a banner with a size. It reads wrapper, size, request, a string
                    // and then the listener binder; this order is the wire format, and reading a
                    // field out of turn would misread every later one.
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdSize2 adSize = (AdSize2) ParcelUtils.createParcelable(data, AdSize2.CREATOR);
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    IBinder binder = data.readStrongBinder();
                    // A null binder leaves listener null. A binder from this process yields the
                    // local listener. Any other binder is wrapped in a
                    // MediationAdapterListenerProxy, so callbacks travel back over Binder.
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadBannerAdWithSize(wrapper, adSize, adRequest, value, listener);
                    break;
                }
            // Getters write the no-exception header before the result, so the caller reads the
            // status and then the value. They return here and never reach the shared reply after
            // the switch.
            case 2:
                resultInterface = getContextWrapper();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, resultInterface);
                return true;
            // Code 3 is an interstitial, using the code 1 layout without the size parcel.
            case 3:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadInterstitialAd(wrapper, adRequest, value, listener);
                    break;
                }
            // Lifecycle codes read no arguments and fall through to the shared empty reply.
            case 4:
                start();
                break;
            case 5:
                resume();
                break;
            // Code 6 reads a second string after the first, and both strings come before the
            // listener binder.
            case 6:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdSize2 adSize = (AdSize2) ParcelUtils.createParcelable(data, AdSize2.CREATOR);
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    String extraValue = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadBannerAdWithSizeAndId(wrapper, adSize, adRequest, value, extraValue, listener);
                    break;
                }
            // Code 7 uses the code 6 layout without the size parcel.
            case 7:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    String extraValue = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadBannerAd(wrapper, adRequest, value, extraValue, listener);
                    break;
                }
            case 8:
                pause();
                break;
            case 9:
                show();
                break;
            // Code 10 reads the callback binder between the two strings, whereas listener-based
            // loads read every string before the binder. The callback is resolved through
            // AdResponseCallbackStub.asInterface instead of inline.
            case 10:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    AdResponseCallback callback = AdResponseCallbackStub.asInterface(data.readStrongBinder());
                    String extraValue = data.readString();
                    ParcelUtils.enforceNoDataAvail(data);
                    loadNativeAdWithMapper(wrapper, adRequest, value, callback, extraValue);
                    break;
                }
            // Code 11 carries only a request and a string, with no wrapper or listener.
            case 11:
                {
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    ParcelUtils.enforceNoDataAvail(data);
                    setAdMetadata(adRequest, value);
                    break;
                }
            case 12:
                destroy();
                break;
            // Code 13 sends the boolean as an int. For example, an initialized adapter replies
            // with the no-exception header and then 1, and an uninitialized one with 0.
            case 13:
                {
                    int initialized = isInitialized() ? 1 : 0;
                    reply.writeNoException();
                    int marker = ParcelUtils.MARKER;
                    reply.writeInt(initialized);
                    return true;
                }
            // Code 14 is the only load that keeps reading after the listener binder: first an ad
            // config parcel, then a list of strings.
            case 14:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    String extraValue = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    AdConfigParcel adConfig = (AdConfigParcel) ParcelUtils.createParcelable(data, AdConfigParcel.CREATOR);
                    ArrayList<String> list = data.createStringArrayList();
                    ParcelUtils.enforceNoDataAvail(data);
                    loadAdWithSignals(wrapper, adRequest, value, extraValue, listener, adConfig, list);
                    break;
                }
            // Codes 15 and 16 call no adapter method and always reply with a null interface.
            case 15:
            case 16:
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, null);
                return true;
            // Bundle results are written with writeParcelableReply because they are parcelables,
            // not binder interfaces.
            case 17:
                resultParcelable = getSdkVersionInfo();
                reply.writeNoException();
                ParcelUtils.writeParcelableReply(reply, resultParcelable);
                return true;
            case 18:
                resultParcelable = getAdapterVersionInfo();
                reply.writeNoException();
                ParcelUtils.writeParcelableReply(reply, resultParcelable);
                return true;
            case 19:
                resultParcelable = getSdkInfo();
                reply.writeNoException();
                ParcelUtils.writeParcelableReply(reply, resultParcelable);
                return true;
            // Code 20 reads a request and two strings, with no wrapper or listener, and replies
            // with no value.
            case 20:
                {
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    String extraValue = data.readString();
                    ParcelUtils.enforceNoDataAvail(data);
                    loadAdWithConfig(adRequest, value, extraValue);
                    break;
                }
            case 21:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    ParcelUtils.enforceNoDataAvail(data);
                    setContext(wrapper);
                    break;
                }
            // Code 22 calls no adapter method and always replies with 0, the same int that code 13
            // uses for false.
            case 22:
                {
                    reply.writeNoException();
                    int marker = ParcelUtils.MARKER;
                    reply.writeInt(0);
                    return true;
                }
            // Code 23 reads a wrapper, a callback binder and a string list, with no request
            // parcel.
            case 23:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdResponseCallback callback = AdResponseCallbackStub.asInterface(data.readStrongBinder());
                    ArrayList<String> list = data.createStringArrayList();
                    ParcelUtils.enforceNoDataAvail(data);
                    setSignalsCallback(wrapper, callback, list);
                    break;
                }
            // Codes 24, 26, 27 and 36 return their results as binder interfaces through
            // writeStrongInterface.
            case 24:
                resultInterface = getNativeCustomTemplateAd();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, resultInterface);
                return true;
            // Code 25 reads one boolean and passes it to setMuted.
            case 25:
                {
                    boolean muted = ParcelUtils.readBoolean(data);
                    ParcelUtils.enforceNoDataAvail(data);
                    setMuted(muted);
                    break;
                }
            case 26:
                resultInterface = getVersionInfo();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, resultInterface);
                return true;
            case 27:
                resultInterface = getAdCallbacks();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, resultInterface);
                return true;
            // Code 28 loads an app open ad, using the wrapper, request, string and listener layout
            // of codes 3, 32 and 38.
            case 28:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadAppOpenAd(wrapper, adRequest, value, listener);
                    break;
                }
            // Code 29 has no case, so it reaches default and returns false like any unknown code.
            case 30:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    ParcelUtils.enforceNoDataAvail(data);
                    initialize(wrapper);
                    break;
                }
            // Code 31 builds a typed list with MappingParcel.CREATOR, unlike the plain string
            // lists that codes 14 and 23 read.
            case 31:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    NativeMappingCallback nativeMappingCallback = NativeMappingCallbackStub.asInterface(data.readStrongBinder());
                    ArrayList list = data.createTypedArrayList(MappingParcel.CREATOR);
                    ParcelUtils.enforceNoDataAvail(data);
                    setNativeMappings(wrapper, nativeMappingCallback, list);
                    break;
                }
            case 32:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadNativeAd(wrapper, adRequest, value, listener);
                    break;
                }
            // Codes 33 and 34 write their AdInfo results as parcelables, not as interfaces.
            case 33:
                resultParcelable = getAdInfo();
                reply.writeNoException();
                ParcelUtils.writeParcelableReply(reply, resultParcelable);
                return true;
            case 34:
                resultParcelable = getBannerView();
                reply.writeNoException();
                ParcelUtils.writeParcelableReply(reply, resultParcelable);
                return true;
            // Code 35 loads a rewarded interstitial using the full layout of code 6: wrapper,
            // size, request, two strings and then the listener.
            case 35:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdSize2 adSize = (AdSize2) ParcelUtils.createParcelable(data, AdSize2.CREATOR);
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    String extraValue = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadRewardedInterstitialAd(wrapper, adSize, adRequest, value, extraValue, listener);
                    break;
                }
            case 36:
                resultInterface = getVideoController();
                reply.writeNoException();
                ParcelUtils.writeStrongInterface(reply, resultInterface);
                return true;
            // Codes 21, 30, 37 and 39 each read only a wrapper and pass it to a different adapter
            // method.
            case 37:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    ParcelUtils.enforceNoDataAvail(data);
                    registerView(wrapper);
                    break;
                }
            // Code 38 loads a rewarded ad with the same layout as codes 3, 28 and 32.
            case 38:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    AdRequestParcel adRequest = (AdRequestParcel) ParcelUtils.createParcelable(data, AdRequestParcel.CREATOR);
                    String value = data.readString();
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                        if (localInterface instanceof MediationAdapterListener) {
                            listener = (MediationAdapterListener) localInterface;
                        } else {
                            listener = new MediationAdapterListenerProxy(binder);
                        }
                    }
                    ParcelUtils.enforceNoDataAvail(data);
                    loadRewardedAd(wrapper, adRequest, value, listener);
                    break;
                }
            case 39:
                {
                    ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(data.readStrongBinder());
                    ParcelUtils.enforceNoDataAvail(data);
                    setUnityContext(wrapper);
                    break;
                }
            // Unknown codes return false and leave the reply untouched.
            default:
                return false;
        }
        // Every case that breaks out of the switch instead of returning ends here with an empty
        // success reply.
        reply.writeNoException();
        return true;
    }
}
