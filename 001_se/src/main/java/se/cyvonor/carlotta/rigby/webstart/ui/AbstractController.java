/*
 * Holds a root node and attaches it to a stage lazily. The first loadScene call wraps the root in
 * a new Scene, sets it on the given stage, stores that stage and runs afterLoadScene; later calls
 * change neither the stored stage nor its scene. getStage returns null until then, and
 * optionalStage gives an empty Optional in that case.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.Optional;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class AbstractController<T extends Parent> {
    private Stage stage;
    final private T fxml;

    public AbstractController(final T fxml) {
        this.fxml = fxml;
    }

    public T getRoot() {
        return fxml;
    }

    public T fxml() {
        return fxml;
    }

    protected void afterLoad() {
    }

    protected void afterLoadScene() {
    }

    public Stage loadScene() {
        return loadScene(new Stage(StageStyle.DECORATED));
    }

    public Stage loadScene(final Stage stage) {
        if (this.stage == null) {
            this.stage = stage;
            Scene scene = new Scene(fxml);
            stage.setScene(scene);
            afterLoadScene();
        }
        return stage;
    }

    public Stage getStage() {
        return stage;
    }

    public Optional<Stage> optionalStage() {
        return Optional.ofNullable(stage);
    }
}
