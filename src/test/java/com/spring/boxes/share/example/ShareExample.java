/*
 * Command-line host: it starts a Spring context, builds a ShareData from the page argument and any
 * name=value pairs, asks the context's ShareTemplate for the named source's QR code and writes
 * that image to the output file.
 */
package com.spring.boxes.share.example;

import com.spring.boxes.share.ShareTemplate;
import com.spring.boxes.share.beans.ShareData;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example host application: SOURCE PAGE OUT.png [name=value ...] writes that source's share QR code
 * as PNG. ShareTemplate comes by auto-configuration alone: this package does not hold
 * ShareAutoConfiguration.
 */
@SpringBootApplication
public class ShareExample {

    public static void main(String[] args) {
        // Fewer than three arguments exit with status 2 before Spring starts.
        if (args.length < 3) {
            System.err.println("usage: SOURCE PAGE OUT.png [name=value ...]");
            System.exit(2);
        }
        try (ConfigurableApplicationContext context = SpringApplication.run(ShareExample.class)) {
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 3; i < args.length; i++) {
                String[] kv = args[i].split("=", 2);
                // Splitting at the first = keeps later = signs in the value, and a bare name maps
                // to "".
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            File out = new File(args[2]);
            ImageIO.write(context.getBean(ShareTemplate.class).getQrCode(args[0], new ShareData(args[1], params)), "png", out);
            System.out.println("wrote " + out.getAbsolutePath());
        } catch (Exception e) {
            // The try-with-resources has already closed the context here, and only the message is
            // printed before exit status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
