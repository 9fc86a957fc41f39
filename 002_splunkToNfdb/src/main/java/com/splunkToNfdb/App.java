/*
 * Logs into the search web interface with a headless Chrome browser driven by Selenium and returns
 * the resulting session cookies as one string. get_cookie points Selenium at the driver binary and
 * opens the login page. It waits for the login form, types the credentials and submits, then waits
 * for a link that is only present after a successful login before it reads the cookies. The
 * browser handle lives in the static field driver and is shut down on both the success path and
 * the failure path.
 */
package main.java.com.splunkToNfdb;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class App {
	public static WebDriver driver = null;

	private static final Logger logger = LogManager.getLogger(App.class);

	private static final String login = "//*/form[@class='loginForm']/*/input[@type='submit']";

	private static final String username_splunk = "//*/input[@id='username']";

	private static final String password_splunk = "//*/input[@id='password']";

	private static final String submit = "//*/form[@class='loginForm']/*/input[@type='submit']";

	private static final String search_reporting = "//body/div/div/a[@class='sc-fzpans YpjUa']";

	private static final String driver_property = "webdriver.chrome.driver";

	/**
	 * Returns the cookies as name=value; pairs, so cookies a=1 and b=2 give "a=1;b=2;". Any
	 * exception is logged and swallowed. A failure before the cookies are read therefore yields
	 * the empty string, which SplunkData.createNewCookie treats as a failed login.
	 */
	public static String get_cookie(String url, String username, String password, String browserDriverPath) {
		StringBuilder key = new StringBuilder();
		try { 

			// Must be set before ChromeDriver is constructed, because that is when the driver
			// binary path is read.
			System.setProperty(driver_property, browserDriverPath);
			ChromeOptions options = new ChromeOptions();
			options.addArguments("--headless");

			options.addArguments("--no-sandbox");
			options.addArguments("--disable-dev-shm-usage");
			options.addArguments("--disable-gpu");

			options.addArguments("test-type");
			DesiredCapabilities capabilities = DesiredCapabilities.chrome();
			capabilities.setCapability("goog:chromeOptions", options);

			driver = new ChromeDriver(capabilities);
			WebDriverWait wait = new WebDriverWait(driver, 3000);
			driver.manage().window().maximize();
			logger.info("The utility supports the following versions of Splunk Enterprise: 9.2.0 to 9.2.0.1 and 9.1.0 to 9.1.4.");
			
			driver.get(url);
			logger.info("Tried to hit the link {}", url);
			// With a 40 second implicit wait, findElement itself retries until the element exists.
			// The explicit wait then only checks that the element it found is clickable.
			driver.manage().timeouts().implicitlyWait(40, TimeUnit.SECONDS);
			wait.until(ExpectedConditions.elementToBeClickable(driver.findElement(By.xpath(login))));

			// Enter Username
			driver.findElement(By.xpath(username_splunk)).clear();
			driver.findElement(By.xpath(username_splunk)).sendKeys(username);

			// Enter Password
			driver.findElement(By.xpath(password_splunk)).clear();
			driver.findElement(By.xpath(password_splunk)).sendKeys(password);

			// Click on submit button
			driver.findElement(By.xpath(submit)).click();

			// Sign in submit
			System.out.println("Sign in Form is filled");
			logger.info("Sign in Form is filled");
			driver.manage().timeouts().implicitlyWait(40, TimeUnit.SECONDS);
			// Wrong credentials leave the page without this link. findElement then fails after the
			// implicit wait, and the catch block returns an empty string.
			wait.until(ExpectedConditions.elementToBeClickable(driver.findElement(By.xpath(search_reporting))));

			// Wait for search and reporting to be present
			driver.manage().timeouts().implicitlyWait(40, TimeUnit.SECONDS);

			// Collect the cookies as name=value; pairs
			for (Cookie cook : driver.manage().getCookies()) {
				key.append(cook.getName() + "=" + cook.getValue() + ";");
			}

			driver.close();
			driver.quit();
		} catch (Exception e) {
			logger.error("An error occurred during cookie retrieval: {}", e.getMessage());
			if (driver != null) {
				driver.close();
				driver.quit();
			}

		}
		return key.toString();
	}

}
