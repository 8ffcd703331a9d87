// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.userinterfaces;

/** The text style shared by the challenge screen's parts. */
public class Customization {
  private String textColor;
  private String textFontName;
  private int textFontSize;

  public void setTextColor(String color) {
    textColor = color;
  }

  public void setTextFontName(String fontName) {
    textFontName = fontName;
  }

  public void setTextFontSize(int fontSize) {
    textFontSize = fontSize;
  }
}
