package ru.cyteria.sitechat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the app under Robolectric against the operator API stand-in, connected as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.launch(null);
        System.out.println("== Экран при запуске ==\n" + String.join("\n", app.texts()));
        System.out.println("== Вводим адрес " + app.server.baseUrl() + " и ключ, нажимаем «Подключить сайт» ==");
        app.connect(app.server.baseUrl(), app.server.key());
        app.waitFor(() -> app.shows("Соединение установлено"));
        System.out.println("== Входящие ==\n" + String.join("\n", app.texts()));
        app.close();
    }
}
