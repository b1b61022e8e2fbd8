/*
 * Watches one EditText and tells an optional IListenerTextCount after every text change whether
 * the field is empty or not. The watcher is attached once in the constructor and reads the
 * listener field at each change, so setListener and removeListener can swap it at any time.
 */
package com.ixvelio.cdmanager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class clsEditTextCount{

    private EditText et;
    private IListenerTextCount listener = null;

    public clsEditTextCount(EditText editText){
        this.et = editText;

        editText.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable arg0){
                //EditText入力操作後に処理したい操作
                //今回は特になし
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after){
                //EditText入力操作前に処理したい操作
                //今回は特になし
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count){
                //EditText入力操作中の処理
                if (listener != null){
                    //テキストの有無をリスナーに通知
                    if (et.getText().toString().equals("")) {
                        listener.noExistInputText(et);
                    } else {
                        listener.ExistInputText(et);
                    }
                }
                int length = sequence.length();
            }
        });
    }

    public void setListener(IListenerTextCount listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }
}
