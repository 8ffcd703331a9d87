// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.userinterfaces;

public class LabelCustomization extends Customization {
  private String headingTextColor;
  private String headingTextFontName;
  private int headingTextFontSize;

  public void setHeadingTextColor(String color) {
    headingTextColor = color;
  }

  public void setHeadingTextFontName(String fontName) {
    headingTextFontName = fontName;
  }

  public void setHeadingTextFontSize(int fontSize) {
    headingTextFontSize = fontSize;
  }
}
