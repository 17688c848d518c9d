package net.belrazo.podtrapper.app;

/**
 * Registers no key listeners and adds a widget refresh as its final startup step.
 */
public class StartupTaskOs extends StartupTask {

	public StartupTaskOs(PodcatcherService service) {
		super(service);
	}

	@Override
	protected void registerKeyListeners() throws Exception {
	}
	
	protected void permissions() throws Exception {
	}

	@Override
	protected void doOsSpecificFinal() {
		super.doOsSpecificFinal();
		//and let's also force an update to make sure it's right.
		service.getPlayerManager().updateWidgets(); 
	}
}
