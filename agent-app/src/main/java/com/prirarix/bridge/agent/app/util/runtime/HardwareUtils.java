/*
 * Derives a stable machine identifier and persists it under workspace/id. Each serial-number
 * getter builds a small VBScript, and executeVbscript runs it through cscript, turning failure or
 * blank output into null. getComposite4Id hashes the CPU, motherboard, C-drive and MAC values into
 * a name-based UUID. getHardware prefers an id already saved on disk, and only when no file exists
 * does it compute one, falling back to a random UUID.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import io.netty.util.internal.MacAddressUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HardwareUtils.class);

    private static final String NONE = "None";

    /**
     * Written only by getComposite4Id once at least one source was found. It stays empty until
     * then and is shared by all callers in the JVM.
     */
    private static String composite4IdSource = "";
    /**
     * @Description: 获取主板序列号，在没有获得权限的环境下将返回null
     */
    public static String getMotherboardSerialNumber() {
        String vbs = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                + "Set colItems = objWMIService.ExecQuery _ \n"
                + "   (\"Select * from Win32_BaseBoard\") \n"
                + "For Each objItem in colItems \n"
                + "    Wscript.Echo objItem.SerialNumber \n"
                + "    exit for  ' do the first cpu only! \n"
                + "Next \n";
        return executeVbscript(vbs);
    }

    /**
     * @Description: 获取CPU序列号，在没有获得权限的环境下将返回null
     */
    public static String getCpuSerialNumber() {
        String vbs = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                + "Set colItems = objWMIService.ExecQuery _ \n"
                + "   (\"Select * from Win32_Processor\") \n"
                + "For Each objItem in colItems \n"
                + "    Wscript.Echo objItem.ProcessorId \n"
                + "    exit for  ' do the first cpu only! \n"
                + "Next \n";
        return executeVbscript(vbs);
    }


    /**
     * @Description: 获取硬盘序列号，在没有获得权限的环境下将返回null
     */
    public static String getDiskSerialNumber(String drive) {
        // The drive argument is inserted into the script as the key into the Drives collection;
        // getComposite4Id passes "c".
        String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"
                + "Set colDrives = objFSO.Drives\n"
                + "Set objDrive = colDrives.item(\"" + drive + "\")\n"
                + "Wscript.Echo objDrive.SerialNumber";
        return executeVbscript(vbs);
    }

    private static String executeVbscript(String vbs) {
        StringBuilder result = new StringBuilder();
        try {
            // cscript is given a file path, so the script must exist on disk; deleteOnExit still
            // removes it if an exception skips the explicit delete below.
            File file = File.createTempFile("temp_vbs", ".vbs");
            file.deleteOnExit();
            FileWriter fw = new java.io.FileWriter(file);
            fw.write(vbs);
            fw.close();
            // //NoLogo suppresses the cscript banner, so stdout holds only what the script echoes.
            Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = input.readLine()) != null) {
                // Lines are joined without separators, so a multi-line echo becomes one string.
                result.append(line);
            }
            input.close();
            file.delete();
        } catch (Exception exp) {
            LOGGER.error("执行vbs失败:" + vbs, exp);
            return null;
        }

        // Output that is whitespace only, or exactly "None" before trimming, means no value and
        // yields null, the same as a failed run.
        if(result.toString().trim().length() == 0 || Objects.equals(result.toString(), NONE)){
            return null;
        }
        return result.toString().trim();
    }

    /**
     * @Description: 获取一个mac地址
     */
    public static String getMac() {
        // Netty's helper picks an address among the host's interfaces and returns null when none
        // qualifies.
        byte[] availableMac = MacAddressUtil.bestAvailableMac();
        if (availableMac == null) {
            return null;
        } else {
            return MacAddressUtil.formatAddress(availableMac);
        }
    }

    /**
     * 通过Composite4属性获取唯一id
     */
    public static UUID getComposite4Id() throws IllegalStateException{
        String cpu = getCpuSerialNumber();
        String motherboard = getMotherboardSerialNumber();
        String disk = getDiskSerialNumber("c");
        String mac = getMac();
        LOGGER.info("Composite4Id来源: cpu={}, motherboard={}, disk={}, mac={}", cpu, motherboard, disk, mac);
        // 至少要获取到一个参数
        if(cpu == null && motherboard == null && disk == null && mac == null){
            return null;
        }
        // 保存id来源
        composite4IdSource = MessageFormat.format("Composite4Id来源: cpu={0}, motherboard={1}, disk={2}, mac={3}", cpu, motherboard, disk, mac);
        LOGGER.info(composite4IdSource);
        // String concatenation turns each missing value into the text "null". For example, cpu=ABC
        // with the rest missing hashes "ABCnullnullnull", so the same set of readable values
        // always gives the same UUID.
        String name = cpu + motherboard + disk + mac;
        // nameUUIDFromBytes produces a version 3 (MD5-based) UUID that is deterministic for
        // identical bytes.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public static HardwareBean getHardware() throws Exception {
        File composite4IdFile = new File("workspace/id/composite4-id");
        File randomIdFile = new File("workspace/id/random-id");
        // A saved composite id takes precedence over everything, so later hardware changes do not
        // alter it. Both paths resolve against the working directory.
        if (composite4IdFile.exists()) {
            String idStr = FileUtils.readFileToString(composite4IdFile, StandardCharsets.UTF_8.name());
            LOGGER.info("读取composite4Id: {}", idStr);
            UUID hardwareId = UUID.fromString(idStr);
            return new HardwareBean(hardwareId, "composite4", "win32");
        }
        if (randomIdFile.exists()) {
            String idStr = FileUtils.readFileToString(randomIdFile, StandardCharsets.UTF_8.name());
            LOGGER.info("从文件中读取randomId: {}", idStr);
            UUID hardwareId = UUID.fromString(idStr);
            return new HardwareBean(hardwareId, "random", "win32");
        }
        // Reaching this point means neither file exists, so the id is computed once and saved for
        // later runs.
        UUID hardwareId = getComposite4Id();
        if(hardwareId != null) {
            LOGGER.info("保存composite4Id: {}", hardwareId.toString());
            FileUtils.writeStringToFile(composite4IdFile, hardwareId.toString(), StandardCharsets.UTF_8.name());
            return new HardwareBean(hardwareId, "composite4", "win32");
        }
        // Random fallback for when no hardware value was readable. Saving it keeps the id stable
        // across restarts.
        hardwareId = UUID.randomUUID();
        LOGGER.info("保存随机id: {}", hardwareId.toString());
        FileUtils.writeStringToFile(randomIdFile, hardwareId.toString(), StandardCharsets.UTF_8.name());
        return new HardwareBean(hardwareId, "random", "win32");
    }

    public static String getComposite4IdSource() {
        return composite4IdSource;
    }

    /**
     * Holder returned by getHardware: the id, the path that produced it ("composite4" or "random")
     * and the OS label, which getHardware always sets to "win32".
     */
    public static class HardwareBean {
        /**
         * 硬件唯一id
         */
        private UUID hardwareId;

        /**
         * 硬件唯一id来源
         */
        private String hardwareIdSource;

        /**
         * 操作系统类型
         */
        private String os;

        public HardwareBean(UUID hardwareId, String hardwareIdSource, String os) {
            this.hardwareId = hardwareId;
            this.hardwareIdSource = hardwareIdSource;
            this.os = os;
        }

        public HardwareBean() {
        }

        public UUID getHardwareId() {
            return hardwareId;
        }

        public void setHardwareId(UUID hardwareId) {
            this.hardwareId = hardwareId;
        }

        public String getHardwareIdSource() {
            return hardwareIdSource;
        }

        public void setHardwareIdSource(String hardwareIdSource) {
            this.hardwareIdSource = hardwareIdSource;
        }

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("HardwareInfo{");
            sb.append("hardwareId='").append(hardwareId).append('\'');
            sb.append(", hardwareIdSource='").append(hardwareIdSource).append('\'');
            sb.append(", os='").append(os).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Prints the resolved bean and the elapsed milliseconds. A first run includes the script
     * calls, while later runs only read the saved file.
     */
    public static void main(String[] args) throws Exception {
        long begin4 = System.currentTimeMillis();
        HardwareBean hardware4 = getHardware();
        System.out.println("hardware4 = " + hardware4);
        System.out.println("耗时:" + (System.currentTimeMillis() - begin4));
    }


}
