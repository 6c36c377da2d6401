package unnamed;

// what a scene's buttons report to (GameScreen implements it)
public interface Listener {

	public void onSceneInput(Scene scene, WrapperWidget item);

	public void pushScene(Scene scene, boolean animate);
}
