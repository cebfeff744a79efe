/*
 * Switches a flash unit on and off through CameraManager.setTorchMode. The constructor runs init,
 * which gets the application context by reflection, fetches the camera service and picks the first
 * camera that reports a flash. That camera id is the only state setOn, setOff and release use. Any
 * exception leaves the fields null, so later calls do nothing.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Drives the flash of Motorola devices through the camera2 torch mode, which needs no open
 * camera. Every failure is swallowed, so a device without a usable flash leaves all calls as
 * no-ops, like HTCSamsungLEDFlash.
 */
public class MotoDroid implements IFlashLight {

	/**
	 * Both fields stay null until init finds them, and setTorch checks both before use.
	 */
	CameraManager cameraManager = null;
	String torchCameraId = null;

	public MotoDroid(){
		init();
	}

	@Override
	public void init(){
		try{
			Context context = getApplicationContext();
			if(context == null)
				return;
			cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			if(cameraManager == null)
				return;
			// The first camera that has a flash unit is used as the torch.
			for(String cameraId : cameraManager.getCameraIdList()){
				Boolean hasFlash = cameraManager.getCameraCharacteristics(cameraId)
						.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				// Boolean.TRUE.equals also copes with a null characteristic value, treating it as
				// no flash.
				if(Boolean.TRUE.equals(hasFlash)){
					torchCameraId = cameraId;
					break;
				}
			}
		}catch(CameraAccessException ex){

		}catch(RuntimeException ex){

		}
	}

	/**
	 * The constructor takes no context, so the running application is asked for; null when it
	 * cannot be found.
	 */
	private static Context getApplicationContext(){
		try{
			// Reflection on the platform's ActivityThread returns the running Application; any
			// failure, including a missing class or method, falls through to null.
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			Object application = activityThread.getMethod("currentApplication").invoke(null);
			return (Context) application;
		}catch(Exception ex){
			return null;
		}
	}

	private void setTorch(boolean on){
		try{
			if(cameraManager != null && torchCameraId != null)
				cameraManager.setTorchMode(torchCameraId, on);
		}catch(Exception ex){

		}
	}

	@Override
	public void setOn(){
		setTorch(true);
	}

	@Override
	public void setOff(){
		setTorch(false);
	}

	@Override
	public void release(){
		// The torch is switched off; nothing else is held.
		setOff();
		// After release, setOn and setOff do nothing until init is called again.
		torchCameraId = null;
	}
}
