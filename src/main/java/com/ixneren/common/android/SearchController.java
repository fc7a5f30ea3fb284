/*
 * Binds an EditText and a clear button to an OnSearchActionListener. Typing reports the current
 * text, the clear button empties the field and reports a clear, and the keyboard's search, done or
 * Enter key reports a submission. In init the controller registers itself as both text watcher and
 * editor-action listener. It keeps the clear button visible only while the field has text.
 * showKeyboard and hideKeyboard drive the input method service for the same field.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A class that handles search functionality
 */
public class SearchController implements TextWatcher, TextView.OnEditorActionListener {
  
  private EditText editText;
  private View clearButton;
  private OnSearchActionListener listener;
  
  public interface OnSearchActionListener {
    void onSearchTextChanged(SearchController searchController, String text);    
    void onSearchCleared(SearchController searchController);
    void onSearchSubmitted(SearchController searchController, String text);
  }
  /**
   * Create a new SearchController
   * @param editText the EditText field used to type in search text
   * @param clearButton the button that will clear the search text
   * @param listener the listener
   */
  public SearchController(EditText editText, View clearButton, OnSearchActionListener listener, String hint) {
    init(editText, clearButton, null, listener, hint);
  }

  private void init(EditText editText, View clearButton, View okButton, 
      final OnSearchActionListener listener, String hint) {
      
    this.listener = listener;
    this.editText = editText;
    this.clearButton = clearButton;
    // The hint is written as real text, not as an EditText hint, so getText returns it. It is set
    // before this controller starts watching the field, so the listener is not told about it.
    // clearButton is assigned above because setText changes its visibility.
    if ((getText() == null || getText().equals("")) && hint != null) {
      setText(hint);
    }
    
    editText.addTextChangedListener(this);
    editText.setOnEditorActionListener(this);
    
    this.clearButton.setVisibility(editText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
    this.clearButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        clearText();
      }
    });
    
    // Wired only when a button is given. It submits the current text the same way the keyboard
    // action does.
    if (okButton != null) {
      okButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
          listener.onSearchSubmitted(SearchController.this, getText());          
        }
      });
    }    
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Runs after every change, including setText calls. So clearText first reports
    // onSearchTextChanged with "" and then onSearchCleared.
    String text = getText();
    
    clearButton.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    
    listener.onSearchTextChanged(this, text);
  }
  
  public void clearText() {
    setText("");
    editText.requestFocus();
    listener.onSearchCleared(this);
  }
  
  public String getText() {
    return editText.getText().toString();
  }
  
  public void hideKeyboard(Context context) {
    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }
  
  public void focusEditText() {
    editText.requestFocus();
  }
  
  /**
   * text must not be null, since its length decides the clear button's visibility.
   */
  public void setText(String text) {
    editText.setText(text);
    clearButton.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
  }
  
  public void showKeyboard(Context context) {
    final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
    // request the keyboard again after a short delay
    editText.postDelayed(new Runnable() {
      public void run() {
        imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
      }
    }, 100);
  }

  @Override
  public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
    // The event is null for plain IME actions. Only the key-down half of Enter matches, so one
    // press submits once, and returning true consumes the action.
    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
        actionId == EditorInfo.IME_ACTION_DONE ||
        event != null &&
        event.getAction() == KeyEvent.ACTION_DOWN &&
        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

      listener.onSearchSubmitted(SearchController.this, getText());
      return true;
    }
    
    return false;
  }
}
