/*
 * A stand-in for the game's comic server, which is not part of this project. It answers
 * GET ...?fn=getcomic&type=png&size=medium&id=N on 127.0.0.1 with a PNG made for that id:
 * 176x150, a flat colour derived from the id, with the id number drawn on it.
 *
 *   java stubs/ComicServer.java [port]      (default port 8642)
 *
 * Comic-URL for game.jad: http://127.0.0.1:8642/comic?
 */
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public class ComicServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            int id = -1;
            if (query != null && query.contains("fn=getcomic")) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("id=")) {
                        try {
                            id = Integer.parseInt(pair.substring(3));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            byte[] body = id > 0 ? comic(id) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", id > 0 ? "image/png" : "text/plain");
            exchange.sendResponseHeaders(id > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("comic stand-in on http://127.0.0.1:" + port + "/comic?");
    }

    static byte[] comic(int id) throws java.io.IOException {
        BufferedImage image = new BufferedImage(176, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.13f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, 176, 150);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        String s = String.valueOf(id);
        g.drawString(s, (176 - g.getFontMetrics().stringWidth(s)) / 2, 95);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
