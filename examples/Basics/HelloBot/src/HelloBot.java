public class HelloBot {

	public static void main(String[] args) {
		System.out.println("Hello from HelloBot");
	}
}
