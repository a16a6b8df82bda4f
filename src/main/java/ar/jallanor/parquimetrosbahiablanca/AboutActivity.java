/*
 * Shows the about screen: a toolbar whose arrow acts as Back, and an image that, when tapped,
 * shows a toast and opens a web page through an ACTION_VIEW intent.
 */
package ar.jallanor.parquimetrosbahiablanca;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Sobre la app");
        setSupportActionBar(toolbar);
        // The icon is set after setSupportActionBar, and its taps reach onOptionsItemSelected as
        // android.R.id.home.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);

       findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(AboutActivity.this, "Descubriste nuestro secreto!", Toast. LENGTH_LONG).show();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://studio.example/")));
            }
        });



    }


    @Override
    public boolean onOptionsItemSelected ( MenuItem item){
        int id = item.getItemId();
        boolean flag = true;
        // Home goes to onBackPressed and counts as handled. Any other item falls to the
        // superclass, and its result is returned unchanged.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }




}
