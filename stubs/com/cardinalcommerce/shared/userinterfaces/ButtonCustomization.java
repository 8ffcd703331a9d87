// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.userinterfaces;

public class ButtonCustomization extends Customization {
  private String backgroundColor;
  private int cornerRadius;

  public void setBackgroundColor(String color) {
    backgroundColor = color;
  }

  public void setCornerRadius(int radius) {
    cornerRadius = radius;
  }
}
