/*
 * Callback that receives one ITHKStatus code for each completed request.
 */
package com.solrinor.camera.control;

/**
 * 各种状态控制
 * 
 *
 */
public interface ITHKStatusListener {

		void ithkStatus(int status);
		
}
