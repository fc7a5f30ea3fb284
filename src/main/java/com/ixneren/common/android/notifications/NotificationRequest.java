package com.ixneren.common.android.notifications;

import android.content.Intent;

public class NotificationRequest {
  private String title;
  private String text;
  private String subText = null;
  private Integer count = null;
  private Intent intent;
  private Class targetClass;

  public NotificationRequest(String title, String text, String subText,
                        Intent intent, Class targetClass) {
    this.title = title;
    this.text = text;
    this.subText = subText;
    this.intent = intent;
    this.targetClass = targetClass;
  }

  public String getSubText() {
    return subText;
  }

  public Integer getCount() {
    return count;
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
