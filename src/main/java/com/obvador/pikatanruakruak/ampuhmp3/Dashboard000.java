package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * The app's home screen, the parent of the audio screens.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {
}
