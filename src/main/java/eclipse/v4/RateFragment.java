package eclipse.v4;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.Util;

/**
 * класс для отправки на экран рейтинга
 */
public class RateFragment extends BaseFragment {

  /**
   * Обработчик сообщений
   */
  Handler handler = new Handler() {
    // Handler that does nothing beyond the base behaviour.
    public void handleMessage(Message message) {
      super.handleMessage(message);
    }
  };

  ViewGroup layout;

  /**
   * Пакет программы, которую будем оценивать
   */
  public String PACKAGE_NAME = "";

  /**
   * Показать сообщение для подтверждения перехода к оценке
   */
  public boolean SHOW_CONFIRM = false;

  /**
   * сообщение для показа
   */
  public String CONFIRM_MESSAGE = "";

  /**
   * Создание фрагмента
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    layout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

    // The confirmation or store jump runs each time the view is created.
    showConfirm();

    return layout;
  }

  /**
   * показать подтверждение перехода к оценке
   */
  private void showConfirm() {
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Util.openPlayStroe(PACKAGE_NAME);
      }
    };

    // Without confirmation the store opens immediately, with no way to back out.
    if (SHOW_CONFIRM) {
      Util.showConfirm(CONFIRM_MESSAGE, listener);
    } else {
      Util.openPlayStroe(PACKAGE_NAME);
    }

  }

  /**
   * Showing the fragment again repeats the prompt, so each return to the screen asks once more.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    if (!hidden) showConfirm();
  }
}
