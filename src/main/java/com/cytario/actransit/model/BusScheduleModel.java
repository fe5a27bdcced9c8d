package com.cytario.actransit.model;

/**
 * Schedule link of a stop, kept per stop in AppConstant.hashMapScheduleLinks.
 */
public class BusScheduleModel {
}
