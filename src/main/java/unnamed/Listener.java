package unnamed;

// what a scene's buttons report to (GameScreen implements it)
public interface Listener {

	public void onSceneInput(GameScreen2 scene, WrapperWidget item);

	public void pushScene(GameScreen2 scene, boolean animate);
}
