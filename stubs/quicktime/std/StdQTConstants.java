// Stand-in for QuickTime for Java (quicktime.*): the constants the dialogs pass.
package quicktime.std;

public interface StdQTConstants {
    int newMovieActive = 1;
    int movieTrackMediaType = 1;
    int videoMediaType = 0x76696465;     // 'vide'
    int timeCodeMediaType = 0x746d6364;  // 'tmcd'
}
