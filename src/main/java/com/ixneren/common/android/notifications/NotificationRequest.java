/*
 * Carries what a notification shows and opens: title, text, an optional image URL, an Intent and a
 * target class. All of these are set in the constructor and only read through getters afterwards,
 * while imageResource keeps its null start value.
 */
package com.ixneren.common.android.notifications;

import android.content.Intent;

public class NotificationRequest {
  private String title;
  private String text;
  private String imageUrl = null;
  private Integer imageResource = null;
  private Intent intent;
  private Class targetClass;

  public NotificationRequest(String title, String text, String imageUrl,
                        Intent intent, Class targetClass) {
    this.title = title;
    this.text = text;
    this.imageUrl = imageUrl;
    this.intent = intent;
    this.targetClass = targetClass;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public Integer getImageResource() {
    return imageResource;
  }

  public Intent getIntent() {
    return intent;
  }

  public Class getTargetClass() {
    return targetClass;
  }

  public String getText() {
    return text;
  }

  public String getTitle() {
    return title;
  }
}
