// Stand-in for the game client, which this project does not hold: it prints a line, opens a
// window and runs until that window is closed. stubs/make-release builds it into client.jar.
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Client {

    public static void main(String[] args) {
        System.out.println("Game client started with Java " + System.getProperty("java.version"));
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Game client");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JLabel("Game client (stand-in)", SwingConstants.CENTER));
            frame.setSize(640, 400);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
