/*
 * Turns the camera flash on and off as a torch through the legacy android.hardware.Camera API,
 * opening the camera and starting preview on construction. Each call checks for a camera and its
 * parameters first, so after a failed open every later call does nothing.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;

public class HTCSamsungLEDFlash implements IFlashLight {
	
	Camera camera = null;	
	Parameters parameters = null;
	
	public HTCSamsungLEDFlash(){
		init();
	}
	
	@Override
	public void init(){
		try{
			camera = Camera.open();
			
			if(camera != null){
				camera.startPreview();
				parameters = camera.getParameters();				
			}
		}catch(RuntimeException ex){
			
		}
	}
	
	@Override
	public void setOn(){
		try{			
			if(camera != null && parameters != null){
				parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
			}
		}catch(Exception ex){
			
		}
	}
	
	@Override
	public void setOff(){
		try{			
			if(camera != null && parameters != null){
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);				
			}
		}catch(Exception ex){
			
		}
	}
	
	@Override
	public void release() {
		try{
			if(camera != null){
				// Flash is switched off before the camera is released.
				setOff();
				camera.release();
			}
		}catch(Exception ex){
			
		}
	}		
	
}
