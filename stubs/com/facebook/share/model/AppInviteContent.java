// Stands in for the Facebook SDK's AppInviteContent (App Invites were removed from the SDK).
package com.facebook.share.model;

public final class AppInviteContent {
  private AppInviteContent() {
  }

  public static final class Builder {
    public Builder setApplinkUrl(String applinkUrl) {
      return this;
    }

    public AppInviteContent build() {
      return new AppInviteContent();
    }
  }
}
