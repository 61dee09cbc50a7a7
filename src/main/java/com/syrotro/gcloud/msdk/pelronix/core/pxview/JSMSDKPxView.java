/*
 * Wraps one embedded web view for script callers. Each public operation posts its work to the UI
 * thread of the current activity and reports the outcome to a JSMSDKPxViewCallback, tagged with
 * the sequence id and the view id. The constructor starts the embedded manager if needed and
 * creates the view. Results use 0 for success and 11 when the view or container is missing; -1
 * means the manager failed to start. remove detaches the view and clears the view, container,
 * sequence id, callback and the static activity, after which the instance's own methods no longer
 * reach the callback.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.PxEmbeddedMgr;
import com.pelronix.embedded.PxView;
import com.pelronix.embedded.PxViewListener;

public class JSMSDKPxView {
  private ViewGroup mContainer = null;
  private String mSeqId = null;
  private int mViewId = -1;
  private JSMSDKPxViewCallback mCallback = null;
  /**
   * Static, so setActivity applies to every instance; while it is null, getActivity falls back to
   * the platform's current activity.
   */
  private static Activity mActivity = null;
  private PxView mView = null;

  public JSMSDKPxView(String seqid, int viewId, JSMSDKPxViewCallback callback) {
    mSeqId = seqid;
    mViewId = viewId;
    mCallback = callback;
    MSDKLog.d(seqid, "create MSDKPxView with" + " viewId: " + viewId);

    // create pxview might update UI, need to run on UI thread
    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          // Startup runs only when the manager isn't already up. A non-zero return is reported as
          // -1 and no view is created, so later operations report code 11.
          if (!PxEmbeddedMgr.IsStartUp()) {
            int ret = PxEmbeddedMgr.StartUp(JSMSDKPxView.getActivity(), 0);
            if (ret != 0) {
              MSDKLog.d(mSeqId, "PxEmbdMgr start up failed");
              if (mCallback != null) {
                mCallback.onViewCreated(mSeqId, mViewId, -1, "PxEmbdMgr start up failed");
              }
              return;
            }
          }

          mView = PxEmbeddedMgr.CreatePxView(JSMSDKPxView.getActivity(), 0, 0);
          MSDKLog.d(mSeqId, "create MSDKPxView " + mViewId + " success");

          // The listener gets its own copies of the sequence id, view id and callback, so view
          // events still reach the observer after destroyView clears this object's fields.
          mView.SetPxListener(new MSDKPxViewInnerListener(mSeqId, mViewId, mCallback));
          if (mCallback != null) {
            mCallback.onViewCreated(mSeqId, mViewId, 0, "");
          }
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  public void addView() {
    MSDKLog.d(mSeqId, "addView");

    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (mView == null) {
            MSDKLog.e(mSeqId, "no view found to add");
            // mCallback is null after remove, so this and the later methods check it, as the
            // constructor does.
            if (mCallback != null) {
              mCallback.onViewAdded(mSeqId, mViewId, 11, "no view found to add");
            }
            return;
          }
          // The view is attached to the activity's content root, and the same container is
          // remembered for remove.
          mContainer =
              JSMSDKPxView.getActivity().findViewById(android.R.id.content);
          if (mContainer != null) {
            // A view that already has a parent is not added again. The success branch sends no
            // callback itself; the inner listener forwards OnViewLoaded to onViewAdded.
            if (mView.getParent() == null) {
              MSDKLog.d(mSeqId, "addView success");
              mContainer.addView(mView);
            } else {
              if (mCallback != null) {
                mCallback.onViewAdded(mSeqId, mViewId, 11, "this view already has a parent");
              }
              MSDKLog.d(mSeqId, "this view already has a parent");
            }
          } else {
            if (mCallback != null) {
              mCallback.onViewAdded(mSeqId, mViewId, 11, "cannot find container to add view");
            }
            MSDKLog.d(mSeqId, "cannot find container to add view");
          }
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  public static void setActivity(Activity activity) {
    MSDKLog.d("", "setActivity for MSDKPxView");
    mActivity = activity;
  }

  /**
   * Prefers the activity given to setActivity and otherwise asks the platform for its current one,
   * so views still work when setActivity was never called or was cleared by remove.
   */
  public static Activity getActivity() {
    return mActivity == null ? MSDKPlatform.getActivityCur() : mActivity;
  }

  public void setPosition(final int left, final int top) {
    MSDKLog.d(mSeqId, "setPosition left: " + left + " top: " + top);

    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (mView != null) {
            // setX and setY place the view in pixels relative to its parent; for example, (100,
            // 50) puts the top-left corner 100 px right and 50 px down.
            mView.setX(left);
            mView.setY(top);
            if (mCallback != null) {
              mCallback.onSetPosition(mSeqId, mViewId, 0, "");
            }
          } else {
            MSDKLog.e(mSeqId, "no view found to set position");
            if (mCallback != null) {
              mCallback.onSetPosition(mSeqId, mViewId, 11, "no view found to set position");
            }
          }
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  public void setSize(final int width, final int height) {
    MSDKLog.d(mSeqId, "setSize width: " + width + " height: " + height);

    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (mView != null) {
            // The layout params are the ones PxEmbeddedMgr.CreatePxView set, so this also works
            // before addView.
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            // Setting the params again is what requests a new layout; changing the fields alone
            // would not resize the view on screen.
            mView.setLayoutParams(layoutParams);
            if (mCallback != null) {
              mCallback.onSetSize(mSeqId, mViewId, 0, "");
            }
          } else {
            MSDKLog.e(mSeqId, "no view found to set size");
            if (mCallback != null) {
              mCallback.onSetSize(mSeqId, mViewId, 11, "no view found to set size");
            }
          }
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  public void loadUrl(final String url) {
    MSDKLog.d(mSeqId, "show with url: " + url);

    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          // Only the missing-view case reports here. The load result arrives through the
          // listener's OnLoadComplete, which calls onLoadUrl with the result as the code and the
          // URL as the message.
          if (mView != null) {
            mView.PageLoadUrl(url);
          } else {
            MSDKLog.e(mSeqId, "no view found to load url");
            if (mCallback != null) {
              mCallback.onLoadUrl(mSeqId, mViewId, 11, "no view found to load url");
            }
          }
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  public void setVisibility(final boolean visibility) {
    MSDKLog.d(mSeqId, "set visibility: " + visibility);

    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (mView != null) {
            if (visibility) {
              mView.setVisibility(View.VISIBLE);
            } else {
              // INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
              mView.setVisibility(View.INVISIBLE);
            }
            if (mCallback != null) {
              mCallback.onSetVisibility(mSeqId, mViewId, 0, "");
            }
          } else {
            MSDKLog.e(mSeqId, "no view found to set visibility");
            if (mCallback != null) {
              mCallback.onSetVisibility(mSeqId, mViewId, 11, "no view found to set visibility");
            }
          }
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  public boolean isVisible() {
    // Reads the view without posting to the UI thread, so it reflects only state already applied;
    // it returns false while no view exists.
    return mView != null && mView.getVisibility() == View.VISIBLE;
  }

  public void remove() {
    MSDKLog.d(mSeqId, " remove pxview");

    if (JSMSDKPxView.getActivity() != null) {
      JSMSDKPxView.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          // Detaches through the container stored by addView. destroyView runs whether or not
          // removal happened, so the instance is cleared either way.
          if (mView != null && mView.getParent() != null) {
            mContainer.removeView(mView);
          } else {
            MSDKLog.e(mSeqId, "no view found to remove");
            if (mCallback != null) {
              mCallback.onViewRemoved(mSeqId, mViewId, 11, "no view found to remove");
            }
          }

          destroyView();
        }
      });
    } else {
      MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
    }
  }

  private void destroyView() {
    MSDKLog.d(mSeqId, "MSDKPxView destroyView");

    // mActivity is static, so clearing it makes every instance fall back to the platform activity;
    // mViewId is not cleared.
    mActivity = null;
    mView = null;
    mContainer = null;
    mSeqId = null;
    mCallback = null;
  }

  /**
   * Forwards embedded view events to the observer captured at creation: load goes to added,
   * destroy to removed, load completion to onLoadUrl, and page messages to onViewMessage. The
   * remaining events are ignored, and confirm and prompt return null.
   */
  class MSDKPxViewInnerListener implements PxViewListener {
    private String mSeqId;
    private int mViewId;
    private JSMSDKPxViewCallback mObserver;

    MSDKPxViewInnerListener(String seqid, int viewId, JSMSDKPxViewCallback observer) {
      mSeqId = seqid;
      mViewId = viewId;
      mObserver = observer;
    }

    @Override
    public void OnViewLoaded(int code, String message) {
      MSDKLog.d(mSeqId, "MSDKPxView OnViewLoaded code: " + code + " message: " + message);

      if (mObserver != null) {
        mObserver.onViewAdded(mSeqId, mViewId, code, message);
      }
    }

    @Override
    public void OnViewDestroy() {
      MSDKLog.d(mSeqId, "MSDKPxView OnViewDestroy: ");

      if (mObserver != null) {
        mObserver.onViewRemoved(mSeqId, mViewId, 0, "");
      }
    }

    @Override
    public void OnLoadComplete(String url, int result) {
      MSDKLog.d(mSeqId, "MSDKPxView OnLoadComplete code: " + result + " message: " + url);

      if (mObserver != null) {
        mObserver.onLoadUrl(mSeqId, mViewId, result, url);
      }
    }

    @Override
    public void OnInternalError(int code, String message) {
      // Internal errors are only logged and never passed to the observer.
      MSDKLog.d(mSeqId, "MSDKPxView OnInternalError: " + message + " code: " + code);
    }

    @Override
    public void OnActiveInput() {
    }

    @Override
    public void OnDeActiveInput() {
    }

    @Override
    public void OnMessage(String data) {
      MSDKLog.d(mSeqId, "MSDKPxView OnMessage: " + data);
      if (mObserver != null) {
        mObserver.onViewMessage(mSeqId, mViewId, 0, data);
      }
    }

    @Override
    public void OnEventAlert(String message) {}

    @Override
    public void OnEventClose() {}

    @Override
    public Boolean OnEventConfirm(String message) { return null;}

    @Override
    public void OnEventOpen(String url, String target, String features, Boolean replace) {}

    @Override
    public String OnEventPrompt(String message, String defaultValue) {return null;}

    @Override
    public void OnEventTransform(EPxTransformType type, int x, int y) {}

    @Override
    public void onNeedUpdate(byte[] data, int begin, int end) {}
  }
}
