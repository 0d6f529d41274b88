/*
 * Turns a FilmPrintTask into an XML job description by adding typed SearchItem entries to a
 * PSSearchXML and serialising it. Fixed defaults go in first, then the task's own values. Priority
 * and print state are translated through PSPriorityMapping and PSJobStateMapping, and the
 * destination camera UID is looked up through PSControllerPoolCoordinator.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.searcher.PSSearchXML;
import com.ge.med.dragon.rispacs.searcher.SearchItem;

import org.apache.log4j.Logger;

public final class FilmPrintHelper
{
	private static final Logger logger = Logger.getLogger(FilmPrintHelper.class);

	private FilmPrintHelper()
	{

	}

	/**
	 * Fixed report, header and annotation values that every job carries; parse adds them before
	 * any task field.
	 */
	private static void loadDefaultValue(PSSearchXML searchXML)
	{
		searchXML.addSearchItem(new SearchItem("Report", "0", PTypeConstants.VT_BOOL));
		searchXML.addSearchItem(new SearchItem("Header", "0", PTypeConstants.VT_BOOL));
		searchXML.addSearchItem(new SearchItem("ViewportAnnotation", "2", PTypeConstants.VT_INT));
		searchXML.addSearchItem(new SearchItem("ImageAnnotation", "-1", PTypeConstants.VT_INT));
	}

	public static String parse(FilmPrintTask task)
	{
		PSSearchXML searchXML = new PSSearchXML();
		loadDefaultValue(searchXML);
		// common items
		searchXML.addSearchItem(new SearchItem("UID", task.getJobQueueUID(), PTypeConstants.VT_BSTR));
		searchXML.addSearchItem(new SearchItem("UserID", task.getRequestorUserName(), PTypeConstants.VT_BSTR));
		// Uses the UID the coordinator resolves for this print server address and camera name.
		// When that is null, it falls back to the UID stored on the task's camera, so
		// task.getCamera() must be non-null.
		String cameraUID = PSControllerPoolCoordinator.getInstance().getCameraUIDByPSController(
				task.getPrintServerIP(), task.getCamera().cameraName);
		if (cameraUID == null)
		{
			cameraUID = task.getCamera().cameraUID;
		}
		searchXML.addSearchItem(new SearchItem("DestinationUID", cameraUID, PTypeConstants.VT_BSTR));

		searchXML.addSearchItem(new SearchItem("Isdl", task.getIsdl(), PTypeConstants.VT_BSTR));
		searchXML.addSearchItem(new SearchItem("Ldl", task.getLdl(), PTypeConstants.VT_BSTR));
		searchXML.addSearchItem(new SearchItem("Medium", task.getMediaSize(), PTypeConstants.VT_BSTR));
		// Numbers and booleans are written as text, so 2 copies become "2", and each is typed by
		// the PTypeConstants code beside it.
		searchXML.addSearchItem(new SearchItem("Portrait", "" + task.getPortrait(), PTypeConstants.VT_BOOL));
		searchXML.addSearchItem(new SearchItem("Priority",
				PSPriorityMapping.getInstance().getPSName(task.getPrintPriority()), PTypeConstants.VT_BSTR));
		searchXML.addSearchItem(new SearchItem("Copies", "" + task.getCopies(), PTypeConstants.VT_INT));
		searchXML.addSearchItem(new SearchItem("NrOfFilms", "" + task.getNrOfFilms(), PTypeConstants.VT_INT));
		// Concatenating with "" turns a null mapping result into the text "null". The same happens
		// to a null camera class below.
		searchXML.addSearchItem(new SearchItem("State", ""
				+ PSJobStateMapping.getInstance().getPSName(task.getPrintStat()), PTypeConstants.VT_BSTR));
		searchXML.addSearchItem(new SearchItem("Class", "" + task.getCamera().clazz, PTypeConstants.VT_BSTR));
		// The description holds the film print ID as text, so ID 42 becomes "42".
		searchXML.addSearchItem(new SearchItem("Description", "" + task.getFilmPrintID(), PTypeConstants.VT_BSTR));

		String printJobDesc = searchXML.toXML();
		logger.debug("submit printJobDesc:" + printJobDesc);
		return printJobDesc;
	}
}
