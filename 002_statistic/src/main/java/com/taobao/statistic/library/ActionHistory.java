package com.taobao.statistic.library;

import org.garnevio.android.utils.StringUtils;

import java.util.ArrayList;

public class ActionHistory
{
  private ArrayList<String> actions = new ArrayList<>();
  private int maxTextSize = -1;
  private int maxActions = 50;

  public synchronized String joinRecent(int acts, String splitter) {
    String text = "";

    boolean skipSplit = true;
    int checkPoint;
    if (StringUtils.isEmpty(splitter)) {
      splitter = ",";
    }

    if (acts <= 0) {
      return "";
    }

    // The window starts at size - acts: with size 10 and acts 3 it reads indices 7 to 9.
    // Joining stops at the first entry whose length plus the text so far exceeds maxTextSize, not
    // counting the splitter. The default of -1 sets no limit.
    if (acts < this.actions.size()) {
      checkPoint = this.actions.size() - acts;
      for (int i = checkPoint; i < this.actions.size(); i++) {
        String info = this.actions.get(i);
        if (this.maxTextSize == -1 || info.length() + text.length() <= this.maxTextSize) {
          if (!StringUtils.isEmpty(info)) {
            if (!skipSplit)
              text = text + splitter;
            text = text + info;
            skipSplit = false;
          }
        }
        else {
          return text;
        }
      }
      return text;
    }

    // When acts covers the whole list, every entry is joined with no length limit.
    for (String info : this.actions) {
      if (!skipSplit)
        text = text + splitter;
      text = text + info;
      skipSplit = false;
    }

    return text;
  }

  public synchronized void addAction(String entry) {
    if (!StringUtils.isEmpty(entry)) {
      // Drops the oldest entries so at most maxActions, 50 by default, are kept. Empty entries are
      // ignored.
      while (this.actions.size() >= this.maxActions) {
        this.actions.remove(0);
      }
      this.actions.add(entry);
    }
  }

  public void setMaxTextSize(int textSize) {
    this.maxTextSize = textSize;
  }

  public void setMaxActions(int listSize) {
    if (listSize > 0)
      this.maxActions = listSize;
  }
}
