/*
 * Wraps one native script VM named by an int id and keeps a static id-to-object registry so an id
 * can be mapped back to its Java object and listener. The constructor creates the native VM and
 * registers the object only when the returned id is positive. DoFile, DoBuffer and SendMessage
 * reach native code only while the id is positive; Destroy unregisters the object and resets its
 * id to 0, after which every call on it is refused. ClearVM destroys all registered VMs.
 */
package com.pelronix.embedded;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PxEmbdScriptVM {
    private int mVMId = 0;
    /**
     * Holds each VM whose native creation succeeded; entries leave only through Destroy or
     * ClearVM.
     */
    private static Map<Integer, PxEmbdScriptVM> g_mapScript = new HashMap<Integer, PxEmbdScriptVM>();
    private PxEbdScriptVMListener mPxEbdScriptVMListener = null;

    public PxEmbdScriptVM(PxEbdScriptVMListener cb)
    {
        //创建脚本虚拟机，创建成功分配一个id(>0)
        mPxEbdScriptVMListener = cb;
        mVMId = PxEbdNative.nativeScriptVMCreate();
        if(mVMId > 0) {
            PutScript(this);
        }
    }

    public static PxEmbdScriptVM GetVMById(int nId) {
        return g_mapScript.get(nId);
    }

    private static boolean PutScript(PxEmbdScriptVM obj) {
        // A second object with an id already present is not stored; the first keeps the slot.
        if(GetVMById(obj.VMId()) == null) {
            g_mapScript.put(obj.VMId(), obj);
            return true;
        }
        PxLog.Error("PutScript error id exist:---> " + obj.VMId());
        return false;
    }

    private static boolean RemoveScript(int nId) {
        PxEmbdScriptVM pxScriptObj = g_mapScript.remove(nId);
        if(pxScriptObj == null){
            return false;
        }
        return true;
    }

    public static void ClearVM() {
        // Caps the passes at 10000. Each pass takes a fresh iterator and destroys the first VM,
        // whose Destroy removes it from the map, so the loop ends once the map is empty.
        int nCount = 10000;
        try {
            while(g_mapScript.size() > 0 && nCount > 0) {
                nCount--;
                Set<Map.Entry<Integer, PxEmbdScriptVM>> entrySet = g_mapScript.entrySet();
                Iterator<Map.Entry<Integer,PxEmbdScriptVM>> it = entrySet.iterator();
                if(it.hasNext()) {
                    PxEmbdScriptVM pxVM = it.next().getValue();
                    // A fresh iterator is needed every pass because Destroy changes the map under
                    // the old one.
                    pxVM.Destroy();
                }
            }
            if(nCount <= 0){
                PxLog.Error("ClearVM nCount error:---> " + nCount);
            }
            // Drops whatever is still left if the cap was reached.
            g_mapScript.clear();

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int VMId(){
        return mVMId;
    }

    public PxEbdScriptVMListener GetListener(){
        return mPxEbdScriptVMListener;
    }

    public int DoFile(String strJSFile) {
        //加载页面脚本 成功为0 失败为负数
        int nRet = -1;
        // A VM that failed to create or was destroyed returns -1 without a native call.
        if(mVMId > 0) {
            nRet = PxEbdNative.nativeScriptVMDoFile(mVMId, strJSFile);
        } else {
            PxLog.Error("PxEmbdScriptVM SendMessage error not load!!!!!");
        }
        return nRet;
    }

    public int DoBuffer(byte[] buffer) {
        //加载页面脚本 成功为0 失败为负数
        int nRet = -1;
        if(mVMId > 0) {
            nRet = PxEbdNative.nativeScriptVMDoBuffer(mVMId, buffer);
        } else {
            PxLog.Error("PxEmbdScriptVM SendMessage error not load!!!!!");
        }
        return nRet;
    }

    public String SendMessage(String strMessage, int nTimeout) {
        //向指定的脚本虚拟机发消息
        String strRmessage = null;
        if(mVMId > 0) {
            // Returns null when the VM was never created or is already destroyed, with nothing
            // logged.
            strRmessage = PxEbdNative.nativeScriptVMSendMessage(mVMId, strMessage, nTimeout);
        }
        return strRmessage;
    }

    public int Destroy() {
        //销毁对应的虚拟机 成功为0 失败为负数
        int nRet = -1;
        if(mVMId > 0) {
            nRet = PxEbdNative.nativeScriptVMDestroy(mVMId);
            // The id stays removed from the map even if the native destroy returns a failure, and
            // is cleared so later calls do not reach a VM that now has or may reuse it.
            RemoveScript(mVMId);
            mVMId = 0;
        } else {
            PxLog.Error("PxEmbdScriptVM Destroy error not load!!!!!");
        }
        return nRet;
    }
}
