import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs RF_Vision through its own start(Stage) on the FX thread, as launch does.
 */
class RF_VisionTest {

    private Stage stage;

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> {});
        // Each test closes its window; the toolkit stays up for the next one.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindow() throws Exception {
        onFx(() -> { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
    }

    @Test
    void startShowsWindowWithSynchronizeButtonAndRunningStatus() throws Exception {
        stage = onFx(() -> { Stage s = new Stage(); new RF_Vision().start(s); return s; });

        assertEquals("RF_Vision - Sound Card Signal Plotter", onFx(stage::getTitle));
        assertEquals(800.0, onFx(() -> stage.getScene().getWidth()));
        assertEquals(600.0, onFx(() -> stage.getScene().getHeight()));
        HBox controls = (HBox) ((BorderPane) stage.getScene().getRoot()).getBottom();
        assertEquals("Synchronize", onFx(() -> ((Button) controls.getChildren().get(0)).getText()));
        assertEquals("Status: Running (Offset: 0)", onFx(() -> ((Label) controls.getChildren().get(1)).getText()));
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
