/*
 * Listener telling an implementer, for a given EditText, when input text exists and when none
 * does.
 */
package com.ixvelio.cdmanager;

import android.widget.EditText;

import java.util.EventListener;

/**
 *IListenerTextCount
 *
 * クラス概要  :　文字入力が開始されたことを通知するリスナー
 */
public interface IListenerTextCount  extends EventListener {
    public  void ExistInputText(EditText editText);
    public  void noExistInputText(EditText editText);
}
